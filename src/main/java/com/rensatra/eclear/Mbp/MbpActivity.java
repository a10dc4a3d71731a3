/*
 * Shows the market-by-price depth for one scrip and market that the user picks from an
 * auto-complete list. Picking a pair asks the server for lock and cap values, and for a new pair
 * it also subscribes to its feed and shows a spinner. A successful subscribe starts a poll loop:
 * one reusable MbpRunnable posted on mbpHandler sends a receive request, and the reply goes
 * through MbpCallResultProcess and resultProcess, which redraw the grid and post the next poll.
 * The pause and resume callbacks stop and restart that loop, and isActivityResumed keeps late
 * async replies from scheduling polls while the screen is paused.
 */
package com.rensatra.eclear.Mbp;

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

public class MbpActivity extends Activity implements ReloginResult, Logout {

	private AutoCompleteTextView autoCompleteScrip;
	private TextView marketName;
	private TextView txtBuyAveragePrice;
	private TextView txtBuyTotalVolume;
	private TextView txtSellAveragePrice;
	private TextView txtSellTotalVolume;
	private TextView txtCompanyName;
	private TextView txtLowerLock;
	private TextView txtUpperCap;
	private TextView txtLastUpdateTime;
	/**
	 * "SCRIP:MARKET" of the pair last subscribed, so picking the same pair again skips
	 * resubscribing; a failed subscribe resets it to "".
	 */
	private String lastScripAndMarketAdded = "";
	/**
	 * Read by every async callback before it posts a poll, so replies arriving after onPause do
	 * not restart the loop.
	 */
	private boolean isActivityResumed = false;
	private ProgressDialog pDialog;
	/**
	 * Sorted, duplicate-free suggestions; filled only while empty, so the adapter is built once
	 * per activity instance.
	 */
	private TreeSet<String> scripAndMarketSet = new TreeSet<String>();
	/**
	 * Shared instance used only to encrypt the GUID sent with each request.
	 */
	private static Utilities utilities = new Utilities();
	private Toast toast;
	private AlertDialog dialog;
	/**
	 * Replaced on each pick, by the cached bean from Logs.allScripBean when one exists for the
	 * key.
	 */
	private ScripBean bean = new ScripBean();

	/**
	 * Created on the thread that builds the activity, so posted runnables run on that thread's
	 * looper.
	 */
	private Handler mbpHandler = new Handler();
	/**
	 * A single runnable instance lets each removeCallbacks-then-postDelayed pair keep at most one
	 * poll pending.
	 */
	MbpRunnable mbpRunnable = new MbpRunnable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mbp);

		// Relaxes the thread policy for this thread so calls StrictMode would otherwise flag are
		// not reported.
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

		// Suggestions appear after one typed character; input is forced to capital letters.
		autoCompleteScrip.setThreshold(1);
		autoCompleteScrip.setFocusable(true);
		autoCompleteScrip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		autoCompleteScrip.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String scripAndMarketStr = autoCompleteScrip.getText().toString();
				// Each suggestion must contain a colon; the limit of -1 keeps an empty trailing
				// market, e.g. "ABC:" gives ["ABC", ""], and index 1 always exists.
				String scripAndMarket[] = autoCompleteScrip.getText().toString().split("\\:", -1);
				autoCompleteScrip.setText(scripAndMarket[0]);
				marketName.setText(scripAndMarket[1]);

				bean = new ScripBean();
				bean.setScrip(scripAndMarket[0]);
				bean.setMarket(scripAndMarket[1]);

				String companyName = "";
				// The company name comes from the cached bean when present, otherwise the scrip
				// code itself is shown.
				if (Logs.allScripBean.containsKey(bean.getKey())) {
					bean = Logs.allScripBean.get(bean.getKey());
					companyName = bean.getScripName();
				} else {
					companyName = scripAndMarket[0];
				}

				txtCompanyName.setText(companyName);

				// Runs on every pick, even for the pair already shown, so lock and cap values are
				// refreshed each time.
				singleFeedCall();

				// scripAndMarketStr was captured before setText trimmed the field, so it still
				// holds "SCRIP:MARKET" and matches the format saved on the next line.
				if (!scripAndMarketStr.equalsIgnoreCase(lastScripAndMarketAdded)) {
					txtBuyTotalVolume.setText("");
					txtBuyAveragePrice.setText("");
					txtSellTotalVolume.setText("");
					txtSellAveragePrice.setText("");
					txtLowerLock.setText("");
					txtUpperCap.setText("");
					// Rebuilt from the two views in the same "SCRIP:MARKET" form that
					// scripAndMarketStr has.
					lastScripAndMarketAdded = autoCompleteScrip.getText().toString() + ":" + marketName.getText().toString();
					// The spinner stays up until the first poll reply reaches MbpCallResultProcess
					// or the subscribe fails.
					showProgressDialog();
					emptyGrid();
					subscribeCall();
				}

				hideSoftKeyboard();

			}
		});

		// Built once and reused by showDialog, which only changes its message before showing it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,  AlertDialog.THEME_DEVICE_DEFAULT_DARK);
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
	 * Clears both sides of the depth grid: ten rows each, with views looked up by name, e.g.
	 * txtBF0, txtBV0 and txtBP0 for buy row 0.
	 */
	private void emptyGrid() {
		for (int i = 0; i < 10; i++) {
			String BuyFlag = "txtBF" + i;
			String BuyVolume = "txtBV" + i;
			String BuyPrice = "txtBP" + i;

			int resIDBuyFlag = getResources().getIdentifier(BuyFlag, "id", getPackageName());
			int resIDBuyVolume = getResources().getIdentifier(BuyVolume, "id", getPackageName());
			int resIDBuyPrice = getResources().getIdentifier(BuyPrice, "id", getPackageName());

			TextView BF = (TextView) findViewById(resIDBuyFlag);
			TextView BV = (TextView) findViewById(resIDBuyVolume);
			TextView BP = (TextView) findViewById(resIDBuyPrice);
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

			TextView SF = (TextView) findViewById(resIDSellFlag);
			TextView SV = (TextView) findViewById(resIDSellVolume);
			TextView SP = (TextView) findViewById(resIDSellPrice);
			SP.setText("");
			SV.setText("");
			SF.setText("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mbp, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityResumed = false;
		// Cancels any pending poll; a request already in flight can still complete, but
		// isActivityResumed is now false, so it posts no further poll.
		mbpHandler.removeCallbacks(mbpRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Static hand-off that points the shared ping-pong processor at whichever screen is in
		// front.
		PingPongCallResultProcess.context = MbpActivity.this;

		isActivityResumed = true;
		// If Logs.allScripAndMarket is still empty, the set stays empty and the adapter is built
		// on a later resume.
		setScripAutoFill();

		// Polling restarts only when a scrip was picked earlier; the first poll waits the shorter
		// timer.
		if (autoCompleteScrip.getText().toString().length() > 0) {
			mbpHandler.removeCallbacks(mbpRunnable);
			mbpHandler.postDelayed(mbpRunnable, AppConfig.mbpMinimumTimer);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the spinner so it does not stay attached to a window that is no longer visible.
		dismissProgressDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press goes to the empty onBackPressed, so the screen stays open; the
		// event still reaches super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back navigation is intentionally ignored on this screen.
	}

	/**
	 * Splits a poll reply into %-separated segments and stores or draws each one; an empty reply
	 * or one without "%" draws nothing but still schedules the next poll.
	 */
	private void resultProcess(String result) {

		if (result.length() > 0 && result.contains("%")) {
			String allFeed[] = result.split("\\%");

			for (String feed : allFeed) {
				try {
					// For pair ABC on NSE the key is "MBP-FEED*ABC;NSE", which a matching segment
					// must start with.
					String key = "MBP-FEED*" + autoCompleteScrip.getText().toString() + ";" + marketName.getText().toString();
					// An MBP segment replaces the stored feed and redraws when it is for the scrip and
					// market on screen. An MBO segment is only stored. Any other segment redraws only
					// when the stored MBP feed begins with the key of the scrip and market on screen.
					if (feed.contains("MBP-FEED") || feed.contains("MBO-FEED") || feed.contains("MKT-FEED")) {
						// A segment that has "MKT-FEED" but neither other tag takes this outer
						// branch and is neither stored nor drawn.
						if (feed.contains("MBP-FEED")) {
							Logs.MbpFeedStaticVar = feed;
							if (feed.indexOf(key) == 0)
								updateFeed();
						}
						if (feed.contains("MBO-FEED")) {
							Logs.MboFeedStaticVar = feed;
						}
					} else if (Logs.MbpFeedStaticVar.indexOf(key) == 0) {
						updateFeed();
					}
				} catch (Exception e) {
					Utilities.handleException(e);
				}
			}
		}

		// The normal poll interval after a reply is the longer timer.
		if (isActivityResumed) {
			mbpHandler.removeCallbacks(mbpRunnable);
			mbpHandler.postDelayed(mbpRunnable, AppConfig.mbpMaximumTimer);
		}
	}

	/**
	 * Redraws the grid from Logs.MbpFeedStaticVar. Fields 3 and 4 of the ";"-separated text
	 * between the first "*" and the first "|" are the buy and sell lists, each "$"-separated rows
	 * of "flag,volume,price".
	 */
	private void updateFeed() {
		emptyGrid();

		// If parsing below fails, these stay arrays of nulls and every row is skipped, so totals
		// show zero.
		String buySide[] = new String[50];
		String sellSide[] = new String[50];

		String realFeed[] = Logs.MbpFeedStaticVar.split("\\*")[1].split("\\|")[0].split("\\;");
		try {
			String LTP = realFeed[0];
			String LTQ = realFeed[1];
			String LTT = realFeed[2];
			buySide = realFeed[3].split("\\$");
			sellSide = realFeed[4].split("\\$");
		} catch (Exception ex) {
			Utilities.handleException(ex);
		}

		double doubleBuyTotalVolume = 0;
		double doubleBuyTotalPrice = 0;
		double doubleSellTotalVolume = 0;
		double doubleSellTotalPrice = 0;

		for (int i = 0; i < buySide.length; i++) {
			String BuyFlag = "txtBF" + i;
			String BuyVolume = "txtBV" + i;
			String BuyPrice = "txtBP" + i;

			int resIDBuyFlag = getResources().getIdentifier(BuyFlag, "id", getPackageName());
			int resIDBuyVolume = getResources().getIdentifier(BuyVolume, "id", getPackageName());
			int resIDBuyPrice = getResources().getIdentifier(BuyPrice, "id", getPackageName());

			TextView BF = (TextView) findViewById(resIDBuyFlag);
			TextView BV = (TextView) findViewById(resIDBuyVolume);
			TextView BP = (TextView) findViewById(resIDBuyPrice);

			// Rows without a comma, such as an empty string after a trailing "$", leave that grid
			// row blank.
			if (buySide[i] != null && buySide[i].contains(",")) {
				String allBuyRowData[] = buySide[i].split("\\,");
				BF.setText(allBuyRowData[0]);
				BV.setText(Logs.volumeFormat.format(Double.parseDouble(allBuyRowData[1])));
				BP.setText(allBuyRowData[2]);

				// include buy row data into buy total
				doubleBuyTotalVolume = doubleBuyTotalVolume + Double.parseDouble(allBuyRowData[1]);
				doubleBuyTotalPrice = doubleBuyTotalPrice + (Double.parseDouble(allBuyRowData[2]) * Double.parseDouble(allBuyRowData[1]));
			}
		}

		// Volume-weighted average, e.g. rows 100 at 10.00 and 300 at 12.00 give 4600 / 400 =
		// 11.50; no volume gives 0 instead of dividing by zero.
		double doubleBuyAvgPrice = doubleBuyTotalVolume == 0 ? 0 : doubleBuyTotalPrice / doubleBuyTotalVolume;

		txtBuyTotalVolume.setText(Logs.volumeFormat.format(doubleBuyTotalVolume));
		txtBuyAveragePrice.setText(String.format("%.2f", doubleBuyAvgPrice));

		for (int j = 0; j < sellSide.length; j++) {
			String SellFlag = "txtSF" + j;
			String SellVolume = "txtSV" + j;
			String SellPrice = "txtSP" + j;

			int resIDSellFlag = getResources().getIdentifier(SellFlag, "id", getPackageName());
			int resIDSellVolume = getResources().getIdentifier(SellVolume, "id", getPackageName());
			int resIDSellPrice = getResources().getIdentifier(SellPrice, "id", getPackageName());

			TextView SF = (TextView) findViewById(resIDSellFlag);
			TextView SV = (TextView) findViewById(resIDSellVolume);
			TextView SP = (TextView) findViewById(resIDSellPrice);

			if (sellSide[j] != null && sellSide[j].contains(",")) {
				String allSellRowData[] = sellSide[j].split("\\,");
				SF.setText(allSellRowData[0]);
				SV.setText(Logs.volumeFormat.format(Double.parseDouble(allSellRowData[1])));
				SP.setText(allSellRowData[2]);

				// include sell row data into sell total
				doubleSellTotalVolume = doubleSellTotalVolume + Double.parseDouble(allSellRowData[1]);
				doubleSellTotalPrice = doubleSellTotalPrice + (Double.parseDouble(allSellRowData[2]) * Double.parseDouble(allSellRowData[1]));
			}
		}

		double doubleSellAvgPrice = doubleSellTotalVolume == 0 ? 0 : doubleSellTotalPrice / doubleSellTotalVolume;

		txtSellTotalVolume.setText(Logs.volumeFormat.format(doubleSellTotalVolume));
		txtSellAveragePrice.setText(String.format("%.2f", doubleSellAvgPrice));

		// Stamps the device's local time of the redraw, not a time taken from the feed.
		String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
		txtLastUpdateTime.setText(currentDateTimeString);
	}

	/**
	 * Safe to call repeatedly; nulling the field makes later calls no-ops.
	 */
	private void dismissProgressDialog() {
		if (pDialog != null) {
			if (pDialog.isShowing())
				pDialog.dismiss();
			pDialog = null;
		}
	}

	private void showProgressDialog() {
		pDialog = new ProgressDialog(this,  ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		pDialog.setMessage("Please wait ...");
		pDialog.setCancelable(false);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.show();
	}

	@Override
	public void logout() {
		Utilities.println("MBP Activity Logout");
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		finish();
	}

	private void setScripAutoFill() {
		if (scripAndMarketSet.isEmpty()) {
			scripAndMarketSet.addAll(Logs.allScripAndMarket);

			ArrayAdapter<String> dataAdapterScrip = new ArrayAdapter<String>(MbpActivity.this, R.layout.my_auto_search_list_item, new ArrayList<String>(scripAndMarketSet));
			autoCompleteScrip.setAdapter(dataAdapterScrip);
		}
	}

	public void hideSoftKeyboard() {
		// Without a focused view there is no window token to hide the keyboard from.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	public void showSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Focus is requested first so the view can take the soft keyboard.
		view.requestFocus();
		inputMethodManager.showSoftInput(view, 0);
	}

	/**
	 * Asks the server to subscribe to the shown pair; the action is "MBP-FEED|SCRIP:MARKET;"
	 * URL-encoded, and the reply goes to SubscribeResultProcess.
	 */
	public void subscribeCall() {

		HttpCall client = new HttpCall(getApplicationContext(), new SubscribeResultProcess());

		try {
			Date date = Calendar.getInstance().getTime();

			String userSubscribeList = autoCompleteScrip.getText().toString() + ":" + marketName.getText().toString() + ";";
			String action = URLEncoder.encode("MBP-FEED|" + userSubscribeList, "UTF-8");
			// The current date string is sent in the abc parameter with each request.
			String strDate = URLEncoder.encode(date.toString(), "UTF-8");
			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

			final String call = AppConfig.serverURL + "feed?" + "SESSION_ID=" + Logs.SessionID + "&userid=" + Logs.UserNameEncrypt + "&usercode="
					+ Logs.UserCodeEncrypt + "&Type=Subscribe&Action=" + action + "&abc=" + strDate + "&GUID=" + guidEnc;

			client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, call);

		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}

	/**
	 * Requests cap and lock values for the shown pair with symbollist "SCRIP:MARKET|";
	 * SingleFeedResultProcess fills the two cap fields.
	 */
	public void singleFeedCall() {

		HttpCall call = new HttpCall(getApplicationContext(), new SingleFeedResultProcess());

		try {
			Date date = Calendar.getInstance().getTime();

			String userSubscribeList = URLEncoder.encode(autoCompleteScrip.getText().toString() + ":" + marketName.getText().toString() + "|", "UTF-8");
			String strDate = URLEncoder.encode(date.toString(), "UTF-8");
			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

			final String callString = AppConfig.serverURL + "singlefeed?" + "SESSION_ID=" + Logs.SessionID + "&userid=" + Logs.UserNameEncrypt
					+ "&symbollist=" + userSubscribeList + "&abc=" + strDate + "&GUID=" + guidEnc;

			call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callString);

		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}

	@Override
	public void reloginResult(String result) {
		Utilities.println("Re-Login Result: " + result);

		dismissProgressDialog();
		showDialog(result);
	}

	private void showDialog(String result) {

		if (dialog != null) {
			dialog.dismiss();
		}

		// Order matters: the exact ClientProtocolException and IOException texts are checked
		// before the generic contains("Exception"), e.g. "SocketTimeoutException" gets the generic
		// message. Unknown texts are shown as they are.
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

	private class SubscribeResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {
			if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
				Utilities.println("SubscribeResultProcess in Mbp Activity Some Exception");
				// No poll is scheduled. The spinner closes, and picking the pair again subscribes
				// again.
				dismissProgressDialog();
				lastScripAndMarketAdded = "";
			} else if (result.equalsIgnoreCase("logout")) {
				Utilities.println("SubscribeResultProcess in Top Mover Watch Activity logout");
				logout();
			} else {
				// On success the poll loop starts after the shorter timer; the spinner stays until
				// that first poll replies.
				if (isActivityResumed) {
					mbpHandler.removeCallbacks(mbpRunnable);
					mbpHandler.postDelayed(mbpRunnable, AppConfig.mbpMinimumTimer);
				}
			}

			return null;
		}
	}

	private class SingleFeedResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {
			if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
				Utilities.println("SingleFeedResultProcess in Mbp Activity Some Exception");
			} else if (result.equalsIgnoreCase("logout")) {
				Utilities.println("SingleFeedResultProcess in Top Mover Watch Activity logout");
				logout();
			} else {
				try {
					JSONObject jsonObjFeedCap = null;
					String capValues = "";

					JSONObject jsonObj = new JSONObject(result);

					// Only checks that feedString exists; if it is missing the JSONException skips
					// the cap update.
					jsonObj.getString("feedString");
					capValues = jsonObj.getString("capObject");

					jsonObjFeedCap = new JSONObject(capValues);

					// An empty cap object shows "0" for both values.
					if (jsonObjFeedCap.length() == 0 || jsonObjFeedCap.toString().equalsIgnoreCase("{}")) {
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
	 * Handles each poll reply: errors retry after the longer timer, "logout" leaves the screen,
	 * and anything else goes to resultProcess, which schedules the next poll itself.
	 */
	private class MbpCallResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {
			try {
				// Closed first, so the spinner from a new subscription closes on the first reply
				// of any kind.
				dismissProgressDialog();

				if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException")
						|| result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
					Utilities.println("MbpCallResultProcess in Mbp Activity Some Error");
					if (isActivityResumed) {
						mbpHandler.removeCallbacks(mbpRunnable);
						mbpHandler.postDelayed(mbpRunnable, AppConfig.mbpMaximumTimer);
					}
				} else if (result.equalsIgnoreCase("logout")) {
					Utilities.println("MbpCallResultProcess in Mbp Activity logout");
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

	/**
	 * Sends one receive poll with an empty Action; the reply goes to MbpCallResultProcess, which
	 * posts this runnable again.
	 */
	private class MbpRunnable implements Runnable {

		@Override
		public void run() {
			Thread.currentThread().setName("Mbp Runnable");

			Utilities.println("Mbp MbpRunnable");

			try {
				HttpCall client = new HttpCall(getApplicationContext(), new MbpCallResultProcess());

				Date date = Calendar.getInstance().getTime();

				String strDate = URLEncoder.encode(date.toString(), "UTF-8");
				String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
				final String call = AppConfig.serverURL + "feed?" + "SESSION_ID=" + Logs.SessionID + "&userid=" + Logs.UserNameEncrypt + "&usercode="
						+ Logs.UserCodeEncrypt + "&Type=Recieve&Action=&abc=" + strDate + "&GUID=" + guidEnc;

				client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, call);

			} catch (Exception e) {
				Utilities.handleException(e);
			}
		}
	}

}
