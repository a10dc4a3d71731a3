/*
 * Shows market depth by order for one scrip and market pair picked from an autocomplete list: buy
 * and sell rows, total volumes, volume-weighted average prices, and lower and upper limits.
 * Picking a pair sends a singlefeed request for the limits and, if the pair changed, a subscribe
 * request. A successful subscribe starts a polling loop: MboRunnable posts a Recieve request,
 * MboCallResultProcess passes the reply to resultProcess and updateFeed, and each handled result
 * posts the runnable again. Polling is stopped in onPause and restarted in onResume when a scrip
 * is shown. The latest feed strings live in shared Logs fields, so updateFeed reads
 * Logs.MboFeedStaticVar rather than taking an argument.
 */
package com.rensatra.eclear.Mbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Beans.ScripBean;
import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.Logout;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.ReloginResult;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Implements ReloginResult so a re-login outcome appears in the reused alert dialog, and Logout so
 * server "logout" replies return to the login screen.
 */
public class MboActivity extends Activity implements ReloginResult, Logout {

	private TextView txtBuyTotalVolume, txtBuyAveragePrice, txtSellTotalVolume, txtSellAveragePrice, txtCompanyName, marketName, txtLastUpdateTime;
	private AutoCompleteTextView autoCompleteScrip;
	/**
	 * The "scrip:market" pair last subscribed. It is compared case-insensitively with the picked
	 * text to decide whether to subscribe again, and it is reset to "" when a subscribe fails so
	 * picking the same pair retries.
	 */
	private String lastScripAndMarketAdded = "";
	private ProgressDialog pDialog;
	/**
	 * Every rescheduling path checks this flag, so a reply that arrives after onPause does not
	 * restart polling.
	 */
	private boolean isActivityResumed = false;
	/**
	 * Sorted, duplicate-free source for the suggestions. It is filled only while empty, so the
	 * adapter is built once per activity instance.
	 */
	private TreeSet<String> scripAndMarketSet = new TreeSet<String>();
	private ScripBean bean = new ScripBean();
	private Handler mboHandler = new Handler();
	private Toast toast;
	/**
	 * A single shared instance lets each removeCallbacks before postDelayed keep at most one poll
	 * pending.
	 */
	MboRunnable mboRunnable = new MboRunnable();

	private TextView txtLowerLock;
	private TextView txtUpperCap;
	/**
	 * Shared instance used for its Encrypt method when building the GUID parameter of each
	 * request.
	 */
	private static Utilities utilities = new Utilities();

	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mbo);

		// On API levels above 9 all StrictMode thread checks are turned off for the main thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		autoCompleteScrip = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);

		marketName = (TextView) findViewById(R.id.txtMarket);
		txtBuyTotalVolume = (TextView) findViewById(R.id.txtBuyTotalVolume);
		txtBuyAveragePrice = (TextView) findViewById(R.id.txtBuyAveragePrice);
		txtSellTotalVolume = (TextView) findViewById(R.id.txtSellTotalVolume);
		txtSellAveragePrice = (TextView) findViewById(R.id.txtSellAveragePrice);
		txtCompanyName = (TextView) findViewById(R.id.txtCompanyName);
		txtLastUpdateTime = (TextView) findViewById(R.id.txtLastUpdateTime);
		txtLowerLock = (TextView) findViewById(R.id.txtLowerLock);
		txtUpperCap = (TextView) findViewById(R.id.txtUpperCap);

		// With threshold 1, suggestions appear after the first typed character.
		autoCompleteScrip.setThreshold(1);
		autoCompleteScrip.setFocusable(true);
		autoCompleteScrip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		autoCompleteScrip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String scripAndMarketStr = autoCompleteScrip.getText().toString();
				// The picked text is split on the colon, and limit -1 keeps a trailing empty
				// market: "ABC:" gives ["ABC",""] and "ABC:X" gives ["ABC","X"].
				String[] scripAndMarket = autoCompleteScrip.getText().toString().split("\\:", -1);
				autoCompleteScrip.setText(scripAndMarket[0]);
				marketName.setText(scripAndMarket[1]);
				bean = new ScripBean();
				bean.setScrip(scripAndMarket[0]);
				bean.setMarket(scripAndMarket[1]);

				String companyName;
				// The full bean is looked up by its key to get the company name. When the key is
				// unknown, the scrip code is shown in its place.
				if (Logs.allScripBean.containsKey(bean.getKey())) {
					bean = Logs.allScripBean.get(bean.getKey());
					companyName = bean.getScripName();
				} else {
					companyName = scripAndMarket[0];
				}
				txtCompanyName.setText(companyName);

				// Runs on every pick, including a repeat of the same pair, so the limits are
				// refreshed each time.
				singleFeedCall();

				// The raw picked text is compared with the stored pair. The stored pair is rebuilt
				// from the two fields in the same "scrip:market" form, so picking an unchanged
				// pair skips clearing and resubscribing.
				if (!scripAndMarketStr.equalsIgnoreCase(lastScripAndMarketAdded)) {
					txtBuyTotalVolume.setText("");
					txtBuyAveragePrice.setText("");
					txtSellTotalVolume.setText("");
					txtSellAveragePrice.setText("");

					txtLowerLock.setText("");
					txtUpperCap.setText("");

					lastScripAndMarketAdded = autoCompleteScrip.getText().toString() + ":" + marketName.getText().toString();
					// Stays up until the first poll result arrives, the subscribe fails or the
					// activity stops. It cannot be cancelled by the user.
					showProgressDialog();
					// Rows of the previous pair are cleared before subscribing, so stale depth
					// does not show while the spinner waits.
					emptyGrid();
					subscribeCall();
				}
				hideSoftKeyboard();
			}
		});

		// Built once here. showDialog reuses this instance and only swaps its message.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
	}

	/**
	 * Clears the buy and sell grids by resolving view ids by name, txtBF0 to txtBF9, txtBV0 to
	 * txtBV9, txtBP0 to txtBP9 and their sell counterparts. The layout must define all sixty ids,
	 * because getIdentifier returns 0 for a missing name and findViewById then yields null.
	 */
	private void emptyGrid() {
		for (int i = 0; i < 10; i++) {
			String BuyFlag = "txtBF" + i;
			String BuyVolume = "txtBV" + i;
			String BuyPrice = "txtBP" + i;

			int resIDBuyFlag = getResources().getIdentifier(BuyFlag, "id", getPackageName());
			int resIDBuyVolume = getResources().getIdentifier(BuyVolume, "id", getPackageName());
			int resIDBuyPrice = getResources().getIdentifier(BuyPrice, "id", getPackageName());

			final TextView BF = (TextView) findViewById(resIDBuyFlag);
			final TextView BV = (TextView) findViewById(resIDBuyVolume);
			final TextView BP = (TextView) findViewById(resIDBuyPrice);

			BP.setText("");
			BV.setText("");
			BF.setText("");
		}

		for (int j = 0; j < 10; j++) {
			String SellFlag = "txtSF" + j;
			String SellVolume = "txtSV" + j;
			String SellPrice = "txtSP" + j;

			int resIDSellFlag = getResources().getIdentifier(SellFlag, "id", getPackageName());
			int resIDSellVolume = getResources().getIdentifier(SellVolume, "id", getPackageName());
			int resIDSellPrice = getResources().getIdentifier(SellPrice, "id", getPackageName());

			final TextView SF = (TextView) findViewById(resIDSellFlag);
			final TextView SV = (TextView) findViewById(resIDSellVolume);
			final TextView SP = (TextView) findViewById(resIDSellPrice);

			SP.setText("");
			SV.setText("");
			SF.setText("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mbo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the pending post is removed. A request already in flight still completes, but its
		// callback sees the flag false and does not schedule another poll.
		isActivityResumed = false;
		mboHandler.removeCallbacks(mboRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stores this activity in the static context field of PingPongCallResultProcess.
		PingPongCallResultProcess.context = this;
		isActivityResumed = true;
		setScripAutoFill();

		// Polling restarts after the minimum timer only when a scrip is already shown, such as on
		// return from another screen.
		if (autoCompleteScrip.getText().toString().length() > 0) {
			mboHandler.removeCallbacks(mboRunnable);
			mboHandler.postDelayed(mboRunnable, AppConfig.mboMinimumTimer);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the spinner so it is not left attached to a stopped activity.
		dismissProgressDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back is routed to the empty onBackPressed before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Left empty, so the Back key does not close this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * A reply holds feeds separated by "%". Each MBO or MBP feed is stored in Logs, and an MBO
	 * feed is drawn only if it starts with the key of the shown pair, for example
	 * "MBO-FEED*ABC;X". A reply without "%" is not parsed, but polling is still rescheduled.
	 */
	private void resultProcess(String result) {

		if (result.length() > 0 && result.contains("%")) {

			String[] allFeed = result.split("\\%");

			for (String feed : allFeed) {
				try {

					// The key is rebuilt for each segment from the two text fields, so the feed
					// always matches the pair currently on screen.
					String key = "MBO-FEED*" + autoCompleteScrip.getText().toString() + ";" + marketName.getText().toString();

					if (feed.contains("MBO-FEED") || feed.contains("MBP-FEED") || feed.contains("MKT-FEED")) {
						// Market Depth by Order
						if (feed.contains("MBO-FEED")) {
							Logs.MboFeedStaticVar = feed;
							if (feed.indexOf(key) == 0)
								updateFeed();
						}

						if (feed.contains("MBP-FEED"))
							Logs.MbpFeedStaticVar = feed;
					} else {
						// Any other segment redraws from the stored MBO feed, provided that feed
						// belongs to the shown pair.
						if (Logs.MboFeedStaticVar.indexOf(key) == 0)
							updateFeed();
					}
				} catch (Exception e) {
					Utilities.handleException(e);
				}
			}
		}

		// After a received reply, the next poll waits the maximum timer. After a subscribe or a
		// resume, it waits the minimum timer.
		if (isActivityResumed) {
			mboHandler.removeCallbacks(mboRunnable);
			mboHandler.postDelayed(mboRunnable, AppConfig.mboMaximumTimer);
		}
	}

	/**
	 * Parses the stored MBO feed: the text after the first "*" and before the first "|", split on
	 * ";", gives scrip, market, company, buy side and sell side. The sides are lists of
	 * "price,volume,flag,order" rows joined by "$".
	 */
	private void updateFeed() {

		emptyGrid();

		// If parsing throws, both arrays stay 50 nulls. The loops below then skip every entry,
		// leaving the rows empty and the totals 0.
		String[] buySide = new String[50];
		String[] sellSide = new String[50];
		String[] realFeed = Logs.MboFeedStaticVar.split("\\*")[1].split("\\|")[0].split("\\;");

		try {
			/*
			00 ScripName;
			01 marketName;
			02 companyName;
			03 BuySide;
			04 SellSide;
		 	*/
			String scripName = realFeed[0];
			String market = realFeed[1];
			String companyName = realFeed[2];
			buySide = realFeed[3].split("\\$");
			sellSide = realFeed[4].split("\\$");
		} catch (Exception ex) {
			Utilities.handleException(ex);
		}

		double doubleBuyTotalVolume = 0;
		double doubleBuyTotalPrice = 0;
		double doubleSellTotalVolume = 0;
		double doubleSellTotalPrice = 0;

		// Entry i fills row i. Each row adds its volume to the total and price times volume to the
		// turnover used for the average.
		for (int i = 0; i < buySide.length; i++) {
			String BuyFlag = "txtBF" + i;
			String BuyVolume = "txtBV" + i;
			String BuyPrice = "txtBP" + i;

			int resIDBuyFlag = getResources().getIdentifier(BuyFlag, "id", getPackageName());
			int resIDBuyVolume = getResources().getIdentifier(BuyVolume, "id", getPackageName());
			int resIDBuyPrice = getResources().getIdentifier(BuyPrice, "id", getPackageName());

			final TextView BF = (TextView) findViewById(resIDBuyFlag);
			final TextView BV = (TextView) findViewById(resIDBuyVolume);
			final TextView BP = (TextView) findViewById(resIDBuyPrice);

			if (buySide[i] != null && buySide[i].contains(",")) {
				String[] allBuyRowData = buySide[i].split("\\,");
				/*
				00 Price;
				01 Volume;
				02 Flag;
				03 Order;
			 	*/
				BP.setText(allBuyRowData[0]);
				BV.setText(Logs.volumeFormat.format(Double.parseDouble(allBuyRowData[1])));
				BF.setText(allBuyRowData[2]);
				String order = allBuyRowData[3];

				doubleBuyTotalVolume+=Double.parseDouble(allBuyRowData[1]);
				doubleBuyTotalPrice+=(Double.parseDouble(allBuyRowData[0])*Double.parseDouble(allBuyRowData[1]));
			}
		}

		// Volume-weighted average: rows 10 x 100 and 12 x 300 give 4600 / 400 = 11.50. A total
		// volume of 0 shows 0 instead of dividing.
		double doubleBuyAvgPrice = doubleBuyTotalVolume == 0 ? 0 : doubleBuyTotalPrice/doubleBuyTotalVolume;
		txtBuyTotalVolume.setText(Logs.volumeFormat.format(doubleBuyTotalVolume));
		// String.format uses the default locale, so the decimal separator can differ by device.
		txtBuyAveragePrice.setText(String.format("%.2f", doubleBuyAvgPrice));

		// The sell side is drawn and totalled exactly like the buy side.
		for (int j = 0; j < sellSide.length; j++) {
			String SellFlag = "txtSF" + j;
			String SellVolume = "txtSV" + j;
			String SellPrice = "txtSP" + j;

			int resIDSellFlag = getResources().getIdentifier(SellFlag, "id", getPackageName());
			int resIDSellVolume = getResources().getIdentifier(SellVolume, "id", getPackageName());
			int resIDSellPrice = getResources().getIdentifier(SellPrice, "id", getPackageName());

			final TextView SF = (TextView) findViewById(resIDSellFlag);
			final TextView SV = (TextView) findViewById(resIDSellVolume);
			final TextView SP = (TextView) findViewById(resIDSellPrice);

			if (sellSide[j] != null && sellSide[j].contains(",")) {
				String[] allSellRowData = sellSide[j].split("\\,");
				/*
				00 Price;
				01 Volume;
				02 Flag;
				03 Order;
			 	*/
				SP.setText(allSellRowData[0]);
				SV.setText(Logs.volumeFormat.format(Double.parseDouble(allSellRowData[1])));
				SF.setText(allSellRowData[2]);
				String order = allSellRowData[3];

				doubleSellTotalVolume+=Double.parseDouble(allSellRowData[1]);
				doubleSellTotalPrice+=(Double.parseDouble(allSellRowData[0])*Double.parseDouble(allSellRowData[1]));
			}
		}

		double doubleSellAvgPrice = doubleSellTotalVolume == 0 ? 0 : doubleSellTotalPrice/doubleSellTotalVolume;
		txtSellTotalVolume.setText(Logs.volumeFormat.format(doubleSellTotalVolume));
		txtSellAveragePrice.setText(String.format("%.2f", doubleSellAvgPrice));

		// The time shown is the device's local time of drawing, not a time taken from the feed.
		String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
		txtLastUpdateTime.setText(currentDateTimeString);
	}

	/**
	 * Clearing the field makes repeated calls harmless. onStop, each poll reply, a failed
	 * subscribe and a re-login all call this method.
	 */
	private void dismissProgressDialog() {
		if (pDialog != null) {
			if (pDialog.isShowing())
				pDialog.dismiss();

			pDialog = null;
		}
	}

	/**
	 * Creates a new dialog on each call and stores it in pDialog, which dismissProgressDialog
	 * later closes.
	 */
	private void showProgressDialog() {
		pDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		pDialog.setMessage("Please wait ...");
		pDialog.setCancelable(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.show();
	}

	@Override
	public void logout() {
		Utilities.println("MBO Activity Logout");
		Intent i = new Intent(MboActivity.this, LoginActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * The list comes from Logs.allScripAndMarket, each entry in "scrip:market" form as the pick
	 * handler expects.
	 */
	private void setScripAutoFill() {
		if (scripAndMarketSet.isEmpty()) {
			scripAndMarketSet.addAll(Logs.allScripAndMarket);
			ArrayAdapter<String> dataAdapterScrip = new ArrayAdapter<String>(MboActivity.this, R.layout.my_auto_search_list_item, new ArrayList<String>(scripAndMarketSet));
			autoCompleteScrip.setAdapter(dataAdapterScrip);
		}
	}

	public void hideSoftKeyboard() {
		// Does nothing when no view has focus, since there is no window token to hide the keyboard
		// from.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	public void showSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		view.requestFocus();
		inputMethodManager.showSoftInput(view, 0);
	}

	/**
	 * Subscribes to the MBO feed of the shown pair. The Action parameter is
	 * "MBO-FEED|scrip:market;", URL-encoded, and abc carries the current date string. The reply is
	 * handled by SubscribeResultProcess, which starts polling.
	 */
	public void subscribeCall() {
		HttpCall client = new HttpCall(getApplicationContext(), new SubscribeResultProcess());

		try {
			Date date = Calendar.getInstance().getTime();
			String userSubscribeList = autoCompleteScrip.getText().toString() + ":" + marketName.getText().toString() + ";";
			String action = URLEncoder.encode("MBO-FEED|" + userSubscribeList, "UTF-8");
			String strDate = URLEncoder.encode(date.toString(), "UTF-8");
			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
			String call = AppConfig.serverURL + "feed?SESSION_ID=" + Logs.SessionID + "&userid=" + Logs.UserNameEncrypt
					+ "&usercode=" + Logs.UserCodeEncrypt + "&Type=Subscribe&Action=" + action + "&abc=" + strDate
					+ "&GUID=" + guidEnc;
			client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, call);
		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}

	/**
	 * Requests a single snapshot for the pair, sent as "scrip:market|" in symbollist. Only the
	 * limits in the reply are used, through SingleFeedResultProcess.
	 */
	public void singleFeedCall() {
		HttpCall call = new HttpCall(getApplicationContext(), new SingleFeedResultProcess());

		try {
			Date date = Calendar.getInstance().getTime();
			String userSubscribeList = URLEncoder.encode(autoCompleteScrip.getText().toString()+":"+marketName.getText().toString()+"|","UTF-8");
			String strDate = URLEncoder.encode(date.toString(), "UTF-8");
			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
			String callString = AppConfig.serverURL + "singlefeed?SESSION_ID=" + Logs.SessionID + "&userid=" + Logs.UserNameEncrypt + "&symbollist=" +userSubscribeList + "&abc=" + strDate + "&GUID=" + guidEnc;
			call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callString);
		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}

	/**
	 * Handles the subscribe reply. Only a reply that is neither an error marker nor "logout"
	 * starts the polling loop.
	 */
	private class SubscribeResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {

			// These strings are the error markers HttpCall returns instead of a body. For them no
			// polling is scheduled here; the spinner closes and picking the pair again subscribes
			// again.
			if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				Utilities.println("SubscribeResultProcess in Mbo Activity Some Exception");
				dismissProgressDialog();
				lastScripAndMarketAdded = "";
			} else if (result.equalsIgnoreCase("logout")) {
				Utilities.println("SubscribeResultProcess in Top Mover Watch Activity logout");
				logout();
			} else {
				// Polling starts after the minimum timer, and only while the activity is in the
				// foreground.
				if (isActivityResumed) {
					mboHandler.removeCallbacks(mboRunnable);
					mboHandler.postDelayed(mboRunnable, AppConfig.mboMinimumTimer);
				}
			}
			return null;
		}
	}

	/**
	 * Reads the JSON reply, whose capObject field is itself a JSON string holding lowerLocked and
	 * upperCapped. The feedString value is read but not used.
	 */
	private class SingleFeedResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {

			if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				Utilities.println("SingleFeedResultProcess in Mbo Activity Some Exception");
			} else if (result.equalsIgnoreCase("logout")) {
				Utilities.println("SingleFeedResultProcess in Top Mover Watch Activity logout");
				logout();
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					String feedValues = jsonObj.getString("feedString");
					String capValues = jsonObj.getString("capObject");

					JSONObject jsonObjFeedCap = new JSONObject(capValues);

					// An empty cap object shows 0 for both limits. A parse failure is only logged,
					// leaving the fields as the pick handler cleared them.
					if(jsonObjFeedCap.length() == 0 || jsonObjFeedCap.toString().equalsIgnoreCase("{}")) {
						txtLowerLock.setText("0");
						txtUpperCap.setText("0");
					} else {
						txtLowerLock.setText(jsonObjFeedCap.getString("lowerLocked"));
						txtUpperCap.setText(jsonObjFeedCap.getString("upperCapped"));
					}
				} catch (Exception e) {
					Utilities.handleException(e);
				}
			}
			return null;
		}
	}

	/**
	 * Posted through mboHandler, so each run starts one Recieve request with an empty Action. The
	 * loop continues only because the reply handler posts this runnable again.
	 */
	private class MboRunnable implements Runnable {

		@Override
		public void run() {
			Thread.currentThread().setName("Mbo Runnable");
			Utilities.println("Mbo MboRunnable");

			try {
				HttpCall client = new HttpCall(getApplicationContext(), new MboCallResultProcess());
				Date date = Calendar.getInstance().getTime();
				String strDate = URLEncoder.encode(date.toString(), "UTF-8");
				String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
				String call = AppConfig.serverURL + "feed?SESSION_ID=" + Logs.SessionID
						+ "&userid=" + Logs.UserNameEncrypt + "&usercode=" + Logs.UserCodeEncrypt + "&Type=Recieve"
						+ "&Action=" + "&abc=" + strDate + "&GUID=" + guidEnc;
				client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, call);
			} catch (Exception e) {
				Utilities.handleException(e);
			}
		}
	}

	/**
	 * The first poll reply of any kind closes the spinner opened by the pick handler.
	 */
	private class MboCallResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {
			try {
				dismissProgressDialog();
				if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
						|| result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
						|| result.equalsIgnoreCase("ENDUP")) {
					Utilities.println("MboCallResultProcess in Mbo Activity Some Error");
					// After an error marker, polling retries after the maximum timer while the
					// activity is resumed. A "logout" reply ends polling instead.
					if (isActivityResumed) {
						mboHandler.removeCallbacks(mboRunnable);
						mboHandler.postDelayed(mboRunnable, AppConfig.mboMaximumTimer);
					}
				} else if (result.equalsIgnoreCase("logout")) {
					Utilities.println("MboCallResultProcess in Mbo Activity logout");
					logout();
				} else {
					resultProcess(result);
				}
			} catch (Exception e) {
				Utilities.handleException(e);
			}
			return null;
		}
	}

	@Override
	public void reloginResult(String result) {
		Utilities.println("Re-Login Result: " + result);
		dismissProgressDialog();
		showDialog(result);
	}

	/**
	 * Maps result codes to messages in a fixed order. ClientProtocolException and IOException are
	 * matched exactly before the case-sensitive catch-all, so "SocketException" gets the generic
	 * exception message. Any unmatched text is shown as it is.
	 */
	private void showDialog(String result) {
		if (dialog != null)  dialog.dismiss();
		if (result.equalsIgnoreCase("NoInterNet")) {
			dialog.setMessage("You are not connected to Internet. Please try again later !");
		} else if (result.equalsIgnoreCase("ClientProtocolException")) {
			dialog.setMessage("Some error occurred. Please try again later !");
		} else if (result.equalsIgnoreCase("IOException")) {
			dialog.setMessage("Server is not responding. Please try again later !");
		} else if (result.contains("Exception")) {
			dialog.setMessage("Some exception occurred. Please try again later !");
		} else if (result.equalsIgnoreCase("ENDUP")) {
			dialog.setMessage("You are disconnected from server. Please re-login the App !");
		} else if (result.equalsIgnoreCase("success")) {
			dialog.setMessage("Your session has been established successfully !");
		} else if (result.equalsIgnoreCase("result is empty")) {
			dialog.setMessage("No result from server, Please try again later !");
		} else if (result.equalsIgnoreCase("already logged in")) {
			dialog.setMessage("Your connection is already established !");
		} else {
			dialog.setMessage(result);
		}
		dialog.show();
	}
}
