/*
 * Shows a list of top-moving scrips for the mover type passed in the launching intent, and keeps
 * their prices updated by polling a feed server. Each start or refresh runs
 * MoversSymbolProcessRequest, whose result callback parses the movers into
 * watchesMarketFeedBeanMap, records their keys in userSubscribeList and subscribes those keys to
 * the market feed. While the activity is resumed, WatchRunnable polls the feed and
 * WatchResultProcess merges each update into the same map, marking whether the last trade price
 * rose, fell or held, then schedules the next poll. The adapter reads rows from userSubscribeList
 * and looks each one up in the map, and tapping a row adds that scrip to the shared profile list
 * in Logs.
 */
package com.rensatra.eclear.Watches;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Beans.MarketFeedBean;
import com.rensatra.eclear.Beans.ScripBean;
import com.rensatra.eclear.Component.AutoResizeTextView;
import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.ChangeStatus;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Top_Mover_Watch_Activity extends Activity {
	ListView listView;
	ProgressDialog pDialog;
	private static Utilities utilities = new Utilities();
	// For Subscribed Scrip result
	String subscribeResponse;
	WatchesSubCustomBaseAdaptor adaptor;
	ImageButton watchesSubBack;
	TextView watchesSubTitle;
	ImageButton watchesRefresh;
	Toast toast;
	/**
	 * Holds feed keys in load order; the same list object backs the adapter, so clearing or adding
	 * here changes the rows directly. toString is overridden to join entries with each followed by
	 * a semicolon, e.g. [A:X, B:Y] gives "A:X;B:Y;" and an empty list gives an empty string;
	 * subscribeCall sends this text.
	 */
	public ArrayList<String> userSubscribeList = new ArrayList<String>() {
		@Override
		public String toString() {
			StringBuffer strBuf = new StringBuffer();

			for (int i = 0; i < this.size(); i++) {
				strBuf.append(this.get(i)).append(";");
			}

			return strBuf.toString();
		};
	};

	/**
	 * Latest feed bean per key from getKey(). Both result processors read the previous bean here
	 * to decide the price direction before replacing it, and getView looks rows up by the keys in
	 * userSubscribeList. It is not cleared on refresh, so a reloaded scrip still compares against
	 * its last known price.
	 */
	Map<String, MarketFeedBean> watchesMarketFeedBeanMap = new HashMap<String, MarketFeedBean>();

	/**
	 * Created during construction on the main thread, so WatchRunnable runs there.
	 */
	private Handler watchHandler = new Handler();
	WatchRunnable watchRunnable = new WatchRunnable();
	/**
	 * True only between onResume and onPause; WatchResultProcess reschedules the poll only while
	 * it is true, which ends the polling chain once the activity pauses.
	 */
	private boolean isActivityResumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_mover_watch);

		listView = (ListView) findViewById(android.R.id.list);
		// The adapter is built over userSubscribeList here but is attached to the list view only
		// when rows arrive.
		adaptor = new WatchesSubCustomBaseAdaptor(this, userSubscribeList);
		// The mover type from the intent is both the screen title and, with spaces removed, the
		// type parameter of the movers request.
		String type = getIntent().getStringExtra("moverName");

		((TextView) findViewById(R.id.watchesSubTitle)).setText(type);
	}

	@Override
	protected void onStart() {

		super.onStart();
		// Loading the top movers list
		MoversSymbolProcessRequest moversSymbolProcessRequest = new MoversSymbolProcessRequest();
		// This runs on every start, so coming back to the screen reloads the movers and shows the
		// dialog again. The list is emptied first, as on refresh, so it holds only this load's
		// movers.
		userSubscribeList.clear();
		adaptor.notifyDataSetChanged();
		moversSymbolProcessRequest.execute(new Void[0]);


		// The listener is set again on each start, replacing the previous one; a tap passes the
		// row view so the scrip text can be read from it.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {
				addingItemToProfile(view);

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared static context in PingPongCallResultProcess at this activity while it
		// is in front.
		PingPongCallResultProcess.context = Top_Mover_Watch_Activity.this;
		isActivityResumed = true;
		// The first poll waits the minimum timer; later polls are scheduled from
		// WatchResultProcess with the maximum timer.
		watchHandler.postDelayed(watchRunnable, AppConfig.marketFeedMinimumTimer);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityResumed = false;
		// Removing the pending runnable stops the next poll; a request already sent may still
		// complete, but its callback will not reschedule because the flag is now false.
		watchHandler.removeCallbacks(watchRunnable);
	}

	/*
	 * Processes the market feed received for the subscribed scrips
	 */
	private class WatchResultProcess implements CallReturn {
		/**
		 * Error markers from the call make the next poll wait the maximum timer without touching
		 * the map. A feed reply keeps the part before the first '%', splits it at '*' and takes
		 * the second piece as records separated by '||', each record split on ';' into fields 0 to
		 * 19. A numeric field that fails to parse is logged and left at the bean's default.
		 */
		@Override
		public String onCallCompleted(String result) {
			try {
				if (result.equalsIgnoreCase("NoInterNet")
						|| result.equalsIgnoreCase("ClientProtocolException")
						|| result.equalsIgnoreCase("IOException")
						|| result.equalsIgnoreCase("Exception")
						|| result.equalsIgnoreCase("ENDUP")) {
					Utilities.println("WatchResultProcess in Top Mover Watch Activity Some Error");
					if (isActivityResumed) {
						watchHandler.removeCallbacks(watchRunnable);
						watchHandler.postDelayed(watchRunnable, AppConfig.marketFeedMaximumTimer);
					}
					return null;
				}

				if (result != null && result.length() > 0 && result.contains("MKT-FEED")) {

					String[] strFeedArr = result.split("\\%");
					if (strFeedArr != null && strFeedArr.length > 0) {
						String[] feedParts = strFeedArr[0].split("\\*");
						String[] records = feedParts[1].split("\\|\\|");

						for (int index = 0; index < records.length; index++) {
							String[] fields = records[index].split(";");
							MarketFeedBean marketFeedBean = new MarketFeedBean();
							MarketFeedBean marketFeedBeanOld = new MarketFeedBean();
							// Fields 0 and 1 form a scrip:market key used only to find the display
							// name in Logs.allScripBean; the bean itself is stored under getKey()
							// below.
							String key = fields[0] + ":" + fields[1];

							if (Logs.allScripBean.get(key) != null) {
								marketFeedBean.setScripName(Logs.allScripBean.get(key).getScripName());
							}
							marketFeedBean.setScrip(fields[0]);
							marketFeedBean.setMarket(fields[1]);
							try {
								marketFeedBean.setBuyVolume(Long.parseLong(fields[2]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}
							try {
								marketFeedBean.setBuy(Double.parseDouble(fields[3]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}
							try {
								marketFeedBean.setSell(Double.parseDouble(fields[4]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}
							try {
								marketFeedBean.setSellVolume(Long.parseLong(fields[5]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}
							// Fields 0, 1, 6, 7, 9 and 11 are read outside a per-field try, so a
							// record shorter than 12 fields throws to the outer catch, the
							// remaining records are not stored and the next poll is scheduled.
							marketFeedBean.setState(fields[6]);
							marketFeedBean.setDirection(fields[7]);
							try {
								marketFeedBean.setChange(Double.parseDouble(fields[8]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}
							marketFeedBean.setLastTradeTime(fields[9]);
							try {
								marketFeedBean.setLastTradePrice(Double.parseDouble(fields[10]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}
							marketFeedBean.setFlag(fields[11]);
							try {
								marketFeedBean.setAverage(Double.parseDouble(fields[12]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}

							try {
								marketFeedBean.setHigh(Double.parseDouble(fields[13]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}
							try {
								marketFeedBean.setLow(Double.parseDouble(fields[14]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}
							try {
								marketFeedBean.setTotalTrade(Long.parseLong(fields[15]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}
							try {
								marketFeedBean.setTotalTradeVolume(Long.parseLong(fields[16]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}
							try {
								marketFeedBean.setLastTradeVolume(Long.parseLong(fields[17]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}

							try {
								marketFeedBean.setClosePrice(Double.parseDouble(fields[18]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}

							try {
								marketFeedBean.setOpenPrice(Double.parseDouble(fields[19]));
							} catch (Exception e) {
								Utilities.handleException(e);
							}

							// Comparing with the stored bean gives the row's colour cue: an old
							// price of 10.50 and a new one of 10.75 gives HIGH, the reverse gives
							// LOW, equal gives UNCHANGED, and a key seen for the first time is
							// UNCHANGED.
							key = marketFeedBean.getKey();
							if (watchesMarketFeedBeanMap.get(key) != null) {
								marketFeedBeanOld = watchesMarketFeedBeanMap.get(key);
								if (marketFeedBeanOld.getLastTradePrice() < marketFeedBean.getLastTradePrice())
									marketFeedBean.isLastTradePriceGain = ChangeStatus.HIGH;
								else if (marketFeedBeanOld.getLastTradePrice() > marketFeedBean.getLastTradePrice())
									marketFeedBean.isLastTradePriceGain = ChangeStatus.LOW;
								else if (marketFeedBeanOld.getLastTradePrice() == marketFeedBean.getLastTradePrice())
									marketFeedBean.isLastTradePriceGain = ChangeStatus.UNCHANGED;
							} else {
								marketFeedBean.isLastTradePriceGain = ChangeStatus.UNCHANGED;
							}
							watchesMarketFeedBeanMap.put(key, marketFeedBean);
						}
					}
				}
			} catch (Exception e) {
				Utilities.handleException(e);
			}
			// Reached after a parsed reply and after a parse failure alike, so each completed poll
			// schedules the next while resumed; removing first keeps at most one pending runnable.
			if (isActivityResumed) {
				watchHandler.removeCallbacks(watchRunnable);
				watchHandler.postDelayed(watchRunnable, AppConfig.marketFeedMaximumTimer);
			}
			return null;
		}
	}

	/*
	 * Refresh the Market
	 */
	private class WatchRunnable implements Runnable {
		@Override
		public void run() {
			// Sends a Recieve request with an empty Action, identified by session id, encrypted
			// user name and code, the URL-encoded current time and the encrypted GUID; the reply
			// goes to WatchResultProcess.
			HttpCall client = new HttpCall(getApplicationContext(), new WatchResultProcess());
			try {
				Date date = Calendar.getInstance().getTime();
				String strDate = URLEncoder.encode(date.toString(), "UTF-8");

				String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
				String call = AppConfig.serverURL + "feed?" + "SESSION_ID=" + Logs.SessionID + "&userid="
						+ Logs.UserNameEncrypt + "&usercode=" + Logs.UserCodeEncrypt + "&" + "Type=" + "Recieve&"
						+ "Action=" + "&" + "abc=" + strDate + "&" + "GUID=" + guidEnc;
				client.execute(call);
			} catch (Exception e) {
				Utilities.handleException(e);
			}
			// The list is redrawn with whatever the map holds at this moment, not with this
			// request's reply. Resetting the adapter and then restoring the first visible position
			// and its pixel offset keeps the user's scroll place.
			runOnUiThread(new Runnable() {
				public void run() {
					if (userSubscribeList.size() > 0) {
						adaptor.notifyDataSetChanged();
						int index = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						int top = (v == null) ? 0 : v.getTop();
						listView.setAdapter(adaptor);
						listView.setSelectionFromTop(index, top);
					}
				}
			});
		}
	}

	/*
	 * Subscribing Scrip to keep on refreshing market feed information
	 */
	public void subscribeCall() {
		// The reply goes to SubscribeResultProcess.
		HttpCall client = new HttpCall(getApplicationContext(), new SubscribeResultProcess());
		try {
			Date date = Calendar.getInstance().getTime();
			// Subscribes every key in userSubscribeList at once; with keys A:X and B:Y the Action
			// is "MKT-FEED|A:X;B:Y;" before URL encoding.
			String action = "MKT-FEED|" + userSubscribeList.toString();

			action = URLEncoder.encode(action, "UTF-8");
			String strDate;
			strDate = URLEncoder.encode(date.toString(), "UTF-8");

			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
			String call = AppConfig.serverURL + "feed?" + "SESSION_ID=" + Logs.SessionID + "&userid="
					+ Logs.UserNameEncrypt + "&usercode=" + Logs.UserCodeEncrypt + "&" + "Type=" + "Subscribe&"
					+ "Action=" + action + "&" + "abc=" + strDate + "&" + "GUID=" + guidEnc;
			client.execute(call);
		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}

	/*
	 * When Scrip/Symbol is subscribed successfully
	 */
	private class SubscribeResultProcess implements CallReturn {
		@Override
		public String onCallCompleted(String result) {
			// Replies containing ENDUP are ignored; any other reply overwrites subscribeResponse.
			if (!result.contains("ENDUP")) {
				subscribeResponse = result;
			}
			return null;
		}
	}

	/*
	 * Logout and return to the login screen
	 */
	private void logout() {
		toast.show();
		Intent i = new Intent(this, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/*
	 * Logout from the Server
	 */
	private void logoutFromServer() {
		HttpCall client = new HttpCall(this, new LogoutCallResultProcess());
		try {
			Date date = Calendar.getInstance().getTime();
			String strDate = URLEncoder.encode(date.toString(), "UTF-8");
			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID),
					"UTF-8");
			final String LOGOUT_URL = AppConfig.serverURL + "LogOut?"
					+ "date=" + strDate + "&" + "userid=" + Logs.UserNameEncrypt
					+ "&" + "SESSION_ID=" + Logs.SessionID + "&" + "GUID="
					+ guidEnc;
			client.execute(LOGOUT_URL);
		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}

	/*
	 * Saving of user Scrip selection after logout
	 */
	private class LogoutCallResultProcess implements CallReturn {
		@Override
		public String onCallCompleted(String result) {
			try {
				DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
				
				if (Logs.userSubscribeList.size() > 0) {
					databaseHandler.scripHandler(Logs.UserNameNormal,
							Logs.userSubscribeList.toString());
				} else {
					databaseHandler.scripHandler(Logs.UserNameNormal, "");
				}
			} catch (Exception e) {
				Utilities.handleException(e);
			}
			return null;
		}
	}

	private void showProgressDialog() {
		pDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		pDialog.setMessage("Please wait ...");
		pDialog.setCancelable(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.show();
	}

	private void dismissProgressDialog() {
		if (pDialog != null) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			pDialog = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.top__mover__watch_, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first press of back calls onBackPressed, which does nothing here, and the event still
		// goes on to the superclass handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Left empty, so this method does not close the screen; bnBtnBackClick finishes the activity
	 * instead.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Shared by every getView call and reassigned at the start of each, so it only ever refers to
	 * the holder of the row being bound.
	 */
	ViewHolder holder;

	public void bnBtnBackClick(View view) {
		finish();
	}

	/**
	 * Empties the rows before reloading so the list holds only the new load's movers; map entries
	 * stay, so reloaded scrips keep their last price for the direction check.
	 */
	public void onBtnRefreshClick(View view) {
		try {
			userSubscribeList.clear();
			adaptor.notifyDataSetChanged();

			// Reloading the top movers list

			MoversSymbolProcessRequest moversSymbolProcessRequest = new MoversSymbolProcessRequest();
			moversSymbolProcessRequest.execute(new Void[0]);
		} catch (Exception e) {
			e.printStackTrace();
			Utilities.handleException(e);
		}
	}

	/*
	 * Adding scrip to the user Profile/Watch list
	 */
	public void addingItemToProfile(View view) {
		LayoutInflater inflater;
		View layout;
		TextView text;
		// The cap counts only Logs.userSubscribeList, not the pending scrips in Logs.tempUserList.
		if (Logs.userSubscribeList.size() < AppConfig.marketWatchScripCount) {
			try {
				String scrip;
				String market;
				// Reads the scrip from the tapped row's text and derives its market from the
				// symbol, the same way the movers reply does.
				AutoResizeTextView txtScrip = (AutoResizeTextView) view.findViewById(R.id.txtScrip);

				scrip = txtScrip.getText().toString().trim();

				market = Utilities.GetMarketFromSymbol(scrip);

				ScripBean scripBean = new ScripBean(scrip, market);
				// The scrip is queued in Logs.tempUserList only if neither the profile list holds
				// its scrip:market key nor the pending list holds an equal ScripBean; otherwise a
				// toast says it already exists.
				if (!Logs.userSubscribeList.contains(scrip + ":" + market) && !Logs.tempUserList.contains(scripBean)) {
					Logs.tempUserList.add(scripBean);
					inflater = getLayoutInflater();
					layout = inflater.inflate(R.layout.toast_warning, (ViewGroup)
							findViewById(R.id.toast_layout_root));

					text = (TextView) layout.findViewById(R.id.toastText);
					text.setText(scrip + " added to your Profile!");

					Toast toast = new Toast(this);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
				} else {
					inflater = getLayoutInflater();
					layout = inflater.inflate(R.layout.toast_warning, (ViewGroup)
							findViewById(R.id.toast_layout_root));

					text = (TextView) layout.findViewById(R.id.toastText);
					text.setText(scrip + " already exists in Profile!");

					Toast toast = new Toast(this);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
				}
			} catch (Exception e) {
				// Any failure reading the row or building the toast falls back to a generic
				// failure toast.
				Utilities.handleException(e);
				inflater = getLayoutInflater();
				layout = inflater.inflate(R.layout.toast_warning, (ViewGroup)
						findViewById(R.id.toast_layout_root));

				text = (TextView) layout.findViewById(R.id.toastText);
				text.setText("Unable to add scrip to the profile!");

				Toast toast = new Toast(this);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}
		} else {
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.toast_warning, (ViewGroup)
					findViewById(R.id.toast_layout_root));

			text = (TextView) layout.findViewById(R.id.toastText);

			text.setText("You can't add more than 50 scrips!");

			Toast toast = new Toast(this);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();

		}

	}

	/*
	 * Adapter class for ListView
	 */
	private class WatchesSubCustomBaseAdaptor extends BaseAdapter {
		/**
		 * Replaced in the constructor by the caller's list, so the adapter reads userSubscribeList
		 * directly and its count follows that list.
		 */
		ArrayList<String> arrayList = new ArrayList<String>();
		LayoutInflater mInflater = null;
		Context context;

		public WatchesSubCustomBaseAdaptor(Context context,
										   ArrayList<String> arrayList) {
			this.context = context;
			this.arrayList = arrayList;
			// Uses the activity's getSystemService, not the passed context.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// A new row is inflated and its views cached in a ViewHolder tag; a recycled row
			// reuses the cached views.
			if (convertView == null) {
				vi = mInflater.inflate(R.layout.top_mover_cell, null);
				holder = new ViewHolder();
				holder.watchScrip = (AutoResizeTextView) vi
						.findViewById(R.id.txtScrip);
				holder.watchVolumeValue = (TextView) vi
						.findViewById(R.id.txtVolume);
				holder.watchScripName = (AutoResizeTextView) vi
						.findViewById(R.id.watchScripName);
				holder.watchLastTradePrice = (TextView) vi
						.findViewById(R.id.txtLastTradePrice);
				holder.watchChange = (AutoResizeTextView) vi.findViewById(R.id.txtChange);
				holder.watchChangeLayout = (RelativeLayout) vi
						.findViewById(R.id.layout_market_change);
				
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			String volumeText = "";
			String strChangePercentage = "0.00";
			String strVolumePercentage = "0.00";
			// A row whose key has no bean yet falls to the else branch and is shown blank with
			// zero prices.
			MarketFeedBean marketFeedBean = watchesMarketFeedBeanMap.get(arrayList
					.get(position));
			DecimalFormat df = new DecimalFormat("##0.00");
			if (marketFeedBean != null) {
				holder.watchScrip.setText(marketFeedBean.getScrip());
				holder.watchScripName.setText(marketFeedBean.getScripName());
				
				// Total volume is taken in millions rounded to two places. With 2,500,000 traded
				// and a market volume of "250.5m", the share is 2.5 / 250.5 * 100 ≈ 1.00%.
				if (Logs.indicesBeanMap.get("ALLSHR") != null
						&& !Logs.indicesBeanMap.get("ALLSHR").getMarketVolume().equals("")) {

					volumeText = String.valueOf((marketFeedBean
							.getTotalTradeVolume() / 1000000.0));
					volumeText = String.valueOf(Utilities.round(
							Double.parseDouble(volumeText), 2));

					strVolumePercentage = String
							.valueOf((Double.parseDouble(volumeText) / Double
									.parseDouble(Logs.indicesBeanMap.get(
													"ALLSHR").getMarketVolume()
											.replace("m", ""))) * 100);
				}
				// More than five digits means 100,000 or more. Such a volume shows as millions
				// with two decimals, e.g. 2,500,000 gives "2.50m  (1.00%)". Smaller volumes show
				// grouped, e.g. 45300 gives "45,300".
				if (String.valueOf(marketFeedBean.getTotalTradeVolume())
						.length() > 5) {
					volumeText = String.valueOf(Double
							.parseDouble(String.valueOf(marketFeedBean
									.getTotalTradeVolume())) / 1000000);
					volumeText = String.valueOf(Utilities.round(
							Double.parseDouble(volumeText), 2));
					volumeText = df.format(Double.parseDouble(volumeText)) + "m" + "  ("
							+ df.format(Utilities.round(Double.parseDouble(strVolumePercentage), 2)) + "%)";
					holder.watchVolumeValue.setText(volumeText);
				} else {
					DecimalFormat df2 = new DecimalFormat("###,###");
					holder.watchVolumeValue.setText(df2.format(marketFeedBean
							.getTotalTradeVolume()));
				}

				// The change percentage is measured against the previous price, last trade price
				// minus change: with price 105 and change 5 it is 5 / 100 * 100 = 5.00. A zero
				// change keeps "0.00".
				if (marketFeedBean.getChange() != 0) {
					strChangePercentage = String
							.valueOf(marketFeedBean.getChange()
									/ (marketFeedBean.getLastTradePrice() - marketFeedBean
									.getChange()) * 100);
					strChangePercentage = df.format(Utilities.round(Double.parseDouble(strChangePercentage),2));
				}

				// LOW means the price fell since the last update: the price is yellow, the
				// background is red or green by the sign of the change, and minus signs are
				// stripped from the text so the sign shows only by colour.
				if (marketFeedBean.isLastTradePriceGain
						.equals(ChangeStatus.LOW)) {
					if (String.valueOf(marketFeedBean.getChange()).contains("-")) {
						holder.watchChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_red));
					} else {
						holder.watchChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
					}
					holder.watchLastTradePrice.setTextColor(getResources()
							.getColor(R.color.yellow));
					holder.watchLastTradePrice.setText(df.format(marketFeedBean.getLastTradePrice()).replace("-", ""));
					holder.watchChange.setText(df.format(marketFeedBean
							.getChange()).replace("-", "")
							+ " ("
							+ strChangePercentage.replace("-", "") + "%)");
				} else if (marketFeedBean.isLastTradePriceGain
						.equals(ChangeStatus.HIGH)) {
					// HIGH keeps the change text's own sign but always uses the green background
					// and a green price.
					holder.watchChangeLayout
						.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
					holder.watchLastTradePrice.setTextColor(getResources()
						.getColor(R.color.green));
					holder.watchLastTradePrice.setText(df.format(marketFeedBean.getLastTradePrice()).replace("-", ""));
					holder.watchChange.setText(df.format(marketFeedBean
						.getChange()) + " ("
						+ strChangePercentage.replace("-", "") + "%)");
				} else if (marketFeedBean.isLastTradePriceGain.equals(ChangeStatus.UNCHANGED)) {
					// UNCHANGED picks the background by the sign of the change as LOW does, but
					// shows the price in white.
					if (String.valueOf(marketFeedBean.getChange()).contains("-")) {
						holder.watchChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_red));
					} else {
						holder.watchChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
					}
					holder.watchLastTradePrice.setTextColor(getResources().getColor(R.color.white));
					holder.watchLastTradePrice.setText(df.format(marketFeedBean.getLastTradePrice()).replace("-", ""));
					holder.watchChange.setText(df.format(marketFeedBean.getChange()).replace("-", "") + " ("
							+ strChangePercentage.replace("-", "") + "%)");
				}

			} else {
				// Resets every view, since a recycled row may still show another scrip's values.
				holder.watchChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
				holder.watchScrip.setText("");
				holder.watchVolumeValue.setText("");
				holder.watchScripName.setText("");
				holder.watchLastTradePrice.setText("0.00");
				holder.watchChange.setText("0.00");
				holder.watchLastTradePrice.setTextColor(getResources().getColor(R.color.white));

			}
			return vi;
		}
	}

	// ///////////////// Symbol Call /////////////////
	private class MoversSymbolProcessRequest extends
			AsyncTask<Void, Void, Void> {
		/**
		 * Any dialog left from an earlier load is dismissed before a new non-cancellable one
		 * replaces it in pDialog.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pDialog != null) {
				pDialog.dismiss();
			}
			pDialog = new ProgressDialog(Top_Mover_Watch_Activity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			pDialog.setCancelable(false);
			pDialog.setMessage("Please wait...");
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Runs on the AsyncTask worker thread; the HttpCall is created and executed from here.
			Thread.currentThread().setName("Loading Top Movers");

			HttpCall client = new HttpCall(getApplicationContext(), new MoversSymbolResultProcess());

			try {

				Date date = Calendar.getInstance().getTime();

				String strDate = date.toString();
				strDate = URLEncoder.encode(strDate, "UTF-8");
				String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

				String type = getIntent().getStringExtra("moverName");

				// Spaces are removed for the type parameter, e.g. "Top Gainers" becomes
				// "TopGainers"; the request asks for 10 rows.
				type = type.replaceAll(" ", "");

				String call = "?" + "SESSION_ID=" + Logs.SessionID + "&"
						+ "userid=" + Logs.UserNameEncrypt + "&"
						+ "identifier=TopMoversForm&count=10&type=" + type
						+ "&date=" + strDate + "&" + "GUID=" + guidEnc;

				call = AppConfig.serverURL + "TopMoversServlet" + call;

				client.execute(call);
			} catch (Exception e) {
				Utilities.handleException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Dismisses the dialog once doInBackground has returned.
			if (pDialog.isShowing())
				pDialog.dismiss();
		}
	}

	/**
	 * Parses the movers reply: records split on '|', each split on ';' keeping trailing empty
	 * fields, with fields 0 to 4 read as scrip, last trade price, change, total volume and last
	 * trade volume, commas removed. For example "ABC;1,234.50;-12.00;2,500,000;1,000" gives price
	 * 1234.5, change -12 and total volume 2500000. A field that fails to parse ends the loop
	 * through the outer catch, keeping the records already stored.
	 */
	private class MoversSymbolResultProcess implements CallReturn {
		@Override
		public String onCallCompleted(String result) {
			try {

				// A reply containing ENDUP or only whitespace changes nothing.
				if (!result.contains("ENDUP") && result.trim().length() > 0) {
					String[] records;
					String[] fields;
					MarketFeedBean marketFeedBean;

					records = result.split("\\|");

					if (records != null && records.length > 0) {
						for (int index = 0; index < records.length; index++) {
							fields = records[index].split("\\;", -1);

							marketFeedBean = new MarketFeedBean();
							MarketFeedBean marketFeedBeanOld = new MarketFeedBean();

							marketFeedBean.setScrip(fields[0]);
							marketFeedBean.setLastTradePrice(Double
									.parseDouble(fields[1].replace(",", "")));
							marketFeedBean.setChange(Double
									.parseDouble(fields[2].replace(",", "")));
							marketFeedBean
									.setTotalTradeVolume(Long.parseLong(fields[3]
											.replace(",", "")));
							marketFeedBean.setLastTradeVolume(Long
									.parseLong(fields[4].replace(",", "")));

							marketFeedBean.setMarket(Utilities
									.GetMarketFromSymbol(marketFeedBean
											.getScrip()));

							String key = marketFeedBean.getScrip()
									+ ":" + marketFeedBean.getMarket();

							// Scrips unknown to Logs.allScripBean get the name "Invalid Scrip".
							if (Logs.allScripBean.get(key) != null) {
								marketFeedBean
										.setScripName(Logs.allScripBean.get(key)
												.getScripName());
							} else {
								marketFeedBean
										.setScripName("Invalid Scrip");
							}

							key = marketFeedBean.getKey();



							if (watchesMarketFeedBeanMap.get(key) != null) {
								marketFeedBeanOld = watchesMarketFeedBeanMap
										.get(key);
								if (marketFeedBeanOld.getLastTradePrice() < marketFeedBean
										.getLastTradePrice())
									marketFeedBean.isLastTradePriceGain = ChangeStatus.HIGH;
								else if (marketFeedBeanOld.getLastTradePrice() > marketFeedBean
										.getLastTradePrice())
									marketFeedBean.isLastTradePriceGain = ChangeStatus.LOW;
								else if (marketFeedBeanOld.getLastTradePrice() == marketFeedBean
										.getLastTradePrice())
									marketFeedBean.isLastTradePriceGain = ChangeStatus.UNCHANGED;

							} else {
								marketFeedBean.isLastTradePriceGain = ChangeStatus.UNCHANGED;
							}

							// A key repeated in the reply gives one row; the later record's bean
							// replaces the earlier one in the map.
							if (!userSubscribeList.contains(key)) {
								userSubscribeList.add(key);
							}
							watchesMarketFeedBeanMap.put(key, marketFeedBean);
						}
					}
					int i = 0;
					// Only a non-empty list is subscribed and shown; the scroll restore works as
					// in WatchRunnable.
					if (userSubscribeList.size() > 0) {
						subscribeCall();

						adaptor.notifyDataSetChanged();
						i = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						int top = (v == null) ? 0 : v.getTop();
						listView.setAdapter(adaptor);
						listView.setSelectionFromTop(i, top);
					}
				}
			} catch (Exception e) {
				Utilities.handleException(e);
				// The adapter is notified even after a failure, so rows added before the failing
				// record still appear.
				adaptor.notifyDataSetChanged();
			}
			return null;
		}
	}

	/**
	 * Caches a row's views in its tag so getView skips findViewById on recycled rows.
	 */
	private class ViewHolder {
		AutoResizeTextView watchScrip;
		TextView watchVolumeValue;
		AutoResizeTextView watchScripName;
		TextView watchLastTradePrice;
		AutoResizeTextView watchChange;
		RelativeLayout watchChangeLayout;
	}

}
