/*
 * Shows the user's watch list of scrips with live quotes, an index header and the market status,
 * and keeps them refreshed while the screen is in front. onStart fills the shared
 * Logs.userSubscribeList from the database, or from the server's top movers when nothing is
 * stored, and subscribeCall registers that list with the feed server. onResume starts two Handler
 * loops, one for indices and one for the market feed; each reply is parsed into static Logs maps
 * and schedules the next poll only while isActivityResumed is true, and onPause stops both loops.
 * A Timer shows queued messages as toasts, and logout stops it, tells the server, and returns to
 * the login screen.
 */
package com.rensatra.eclear.Profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Adapter.MarketWatchCustomBaseAdapter;
import com.rensatra.eclear.Beans.AccountBean;
import com.rensatra.eclear.Beans.IndicesBean;
import com.rensatra.eclear.Beans.MarketFeedBean;
import com.rensatra.eclear.Beans.MessageBean;
import com.rensatra.eclear.Beans.ScripBean;
import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Component.MainTabActivity;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.Order.OrderActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.ChangeStatus;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logout;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.PingPongRunnable;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;
import com.rensatra.eclear.Scrip.ScripTabsFragmentActivity;
import com.rensatra.eclear.Settings.SettingsActivity;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class HomeActivity extends Activity implements Logout {

	
	/**
	 * Bean last shown in the index header; UpdateIndex replaces it on every refresh.
	 */
	private IndicesBean indicesBeanObjCurrent = new IndicesBean();
	/**
	 * Static, so it outlives this instance for the life of the process. LoadUserScrip sets it once
	 * it finishes, and later onStart calls then reuse the list already held in Logs instead of
	 * reading the database again.
	 */
	private static boolean isLoadFormDB = false;
	private static Utilities utilities = new Utilities();
	/**
	 * Static, so it outlives this activity; initOrderProgressDialog dismisses any earlier instance
	 * before building a new one bound to this activity.
	 */
	public static ProgressDialog progressDialogOrderActivity;
	/**
	 * Static guard that limits the expired-PIN dialog in onStart to one showing per process.
	 */
	private static boolean isShowDialog = true;
	private static final String EXTRA_EVENT_ID = "Tick";

	private TextView txtUserName, indexText, indexChangeText, txtBrokerName, marketVolumeText,
			marketStatusText, toastText;
	/**
	 * Sections of the last indices response, split on '$'.
	 */
	private String[] strIndicesArr;

	private ListView listView;
	private ImageView btnScripActivity, upDown;

	private AutoCompleteTextView autoCompleteSearch;
	private Spinner spinnerIndex;
	private Activity homeActivity;
	private DatabaseHandler databaseHandler;
	private ProgressDialog progressDialog;
	private MarketWatchCustomBaseAdapter marketWatchCustomBaseAdaptor;
	private Toast toast;
	private AlertDialog dialog;

	public Context context;

	/**
	 * Replaced each time the message timer restarts; closeMessageDisplayTimer cancels it and sets
	 * it to null.
	 */
	private Timer timerMessageDisplay = new Timer();

	/**
	 * The handlers bind to the looper of the thread that builds the activity, which is the main
	 * thread, so the runnables posted to them run there.
	 */
	private Handler pingPongHandler = new Handler(), indicesHandler = new Handler(), marketFeedHandler = new Handler();
	/**
	 * Single instances, so removeCallbacks can cancel a pending post by identity before reposting,
	 * which leaves at most one pending post per loop.
	 */
	IndicesRunnable indicesRunnable = new IndicesRunnable();
	MarketFeedRunnable marketFeedRunnable = new MarketFeedRunnable();

	/**
	 * Set true in onResume and false in onPause; the indices and market-feed result handlers
	 * schedule the next poll only while it is true.
	 */
	private boolean isActivityResumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		marketWatchCustomBaseAdaptor = new MarketWatchCustomBaseAdapter(this);

		// Lifts the thread-policy checks, so network or disk calls made from the main thread are
		// not flagged.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Kept so logout can finish this activity.
		homeActivity = this;

		// Base context rather than the activity; logout starts LoginActivity from it, which is why
		// that intent carries FLAG_ACTIVITY_NEW_TASK.
		context = this.getBaseContext();

		LayoutInflater inflater = getLayoutInflater();
		// Custom toast layout. Every message on this screen reuses toastText, so this first text
		// is overwritten before most shows.
		View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));

		toastText = (TextView) layout.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");

		// One Toast is shared by all messages; each show sets toastText first.
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);

		// The spinner listener reads views bound below. Its first onItemSelected arrives on a
		// later layout pass, after those views are set.
		addItemsOnSpinnerIndex();

		txtBrokerName = (TextView) findViewById(R.id.txtBrokerName);
		txtUserName = (TextView) findViewById(R.id.name);
		indexText = (TextView) findViewById(R.id.indexValue);
		indexChangeText = (TextView) findViewById(R.id.indexChange);
		marketVolumeText = (TextView) findViewById(R.id.marketVolume);
		marketStatusText = (TextView) findViewById(R.id.marketStatus);
		btnScripActivity = (ImageView) findViewById(R.id.srch);
		upDown = (ImageView) findViewById(R.id.upDown);
		autoCompleteSearch = (AutoCompleteTextView) findViewById(R.id.autoCompleteSearch);
		listView = (ListView) findViewById(android.R.id.list);
		// Suggestions appear after the first typed character; setScripAutoFill supplies them in
		// onResume.
		autoCompleteSearch.setThreshold(1);
		autoCompleteSearch.setFocusable(true);
		autoCompleteSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

		databaseHandler = new DatabaseHandler(getApplicationContext());
		txtBrokerName.setText(Logs.BrokerName);
		txtUserName.setText(Logs.UserNameNormal);

		// Starts the message timer at once with delay 0. onResume immediately closes it and starts
		// a fresh one, so at most one runs per instance.
		timerMessageDisplay = new Timer();

		timerMessageDisplay.scheduleAtFixedRate(new MessageDisplayTimer(), 0, AppConfig.messageDisplayMinimumTimer);
		
		
		// Sets the shared flag, then posts the ping-pong runnable with this activity as both
		// context and Logout callback, plus the handler it is posted to. onDestroy clears that
		// handler's posts.
		Logs.isPingPongToCall = true;
		pingPongHandler.postDelayed(new PingPongRunnable(this, this, pingPongHandler), AppConfig.pingPongMinimumTimer);
		
		initOrderProgressDialog();
	}

	/**
	 * Rebuilds the shared order dialog for this activity, dismissing any earlier one still
	 * showing. It is not cancelable, so Back and outside taps do not close it.
	 */
	private void initOrderProgressDialog() {
		if (progressDialogOrderActivity != null) {
			if (progressDialogOrderActivity.isShowing()) {
				progressDialogOrderActivity.dismiss();
			}
			progressDialogOrderActivity = null;
		}
		progressDialogOrderActivity = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialogOrderActivity.setMessage("Please wait...");
		progressDialogOrderActivity.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialogOrderActivity.setCancelable(false);
	}

	@Override
	protected void onStart() {
		// The click listener and the message dialog are rebuilt on every start.
		super.onStart();

		btnScripActivity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the scrip search screen.
				Intent i = new Intent(HomeActivity.this, ScripTabsFragmentActivity.class);
				startActivity(i);

			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		// Setting Dialog Message
		builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);

		// Setting "Ok" Button
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The same dialog is reused by the PIN notice below and by showDialog, which changes its
		// message before each show.
		dialog = builder.create();

		// The first start loads the list in the background. Later starts only reattach the adapter
		// and refill it from Logs.userSubscribeList.
		if (!isLoadFormDB) {
			new LoadUserScrip().execute();
		} else {
			setAdaptor();
			marketWatchCustomBaseAdaptor.refill(Logs.userSubscribeList);
		}

		// Scrips queued in Logs.tempUserList are handed to addScrip. Each AddUserScrip task keeps
		// its own scrip and market strings, so clearing the queue right after does not affect
		// them.
		if (Logs.tempUserList.size() > 0) {
			for (ScripBean sb : Logs.tempUserList) {
				addScrip(sb.getScrip(), sb.getMarket());
			}
			Logs.tempUserList.clear();
		}

		// Shows the PIN notice when Logs.Identifier equals 14 and it has not been shown yet in
		// this process.
		if (Logs.Identifier == 14 && isShowDialog) {
			dialog.setMessage("Your PIN has been expired, Please create new PIN!");
			dialog.show();
			isShowDialog = false;
		}
	}

	/**
	 * Background load of the saved watch list. On the first start it also fills a missing default
	 * account and, when nothing usable is stored, asks the server for default scrips.
	 */
	private class LoadUserScrip extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				Thread.currentThread().setName("Loading User Scrip From Database");
				// Captures the first visible row and its pixel offset before the adapter is reset,
				// then restores them, so the list does not jump to the top. The list is touched on
				// the UI thread only.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Scroll position is read before setAdaptor resets the list, then
						// restored.
						int index = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						int top = (v == null) ? 0 : v.getTop();
						setAdaptor();
						listView.setSelectionFromTop(index, top);
					}
				});
				// Default account fields are read from the database only when either one is
				// missing.
				if (Logs.DefaultAccountNumber == null || Logs.DefaultAccountName == null) {
					AccountBean accountBean = databaseHandler.getAccount(Logs.UserNameNormal);
					Logs.DefaultAccountNumber = accountBean.getAccountNo();
					Logs.DefaultAccountName = accountBean.getAccountName();
				}
				// Only a stored string containing ';' is split into keys. Any other result,
				// including an empty one, leads to the server request for defaults in the else
				// branch.
				String storedScrips = databaseHandler.getAllScrip(Logs.UserNameNormal);
				if (storedScrips.indexOf(";") >= 0) {
					String[] scripKeys = storedScrips.split(";");

					for (int i = 0; i < scripKeys.length; i++) {
						// Keys already in the shared list are skipped, so a repeated load does not
						// double rows.
						if (!Logs.userSubscribeList.contains(scripKeys[i])) {
							Logs.userSubscribeList.add(scripKeys[i]);
						}
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							marketWatchCustomBaseAdaptor.refill(Logs.userSubscribeList);
						}
					});
					// The server is only asked to subscribe when there is at least one key.
					if (Logs.userSubscribeList.size() > 0) {
						subscribeCall();
					}
				} else {
					// The reply goes to DefaultScripCallResultProcess, which adds at most the
					// first three returned symbols even though ten are asked for.
					HttpCall client = new HttpCall(HomeActivity.this.getApplicationContext(),
							new HomeActivity.DefaultScripCallResultProcess());
					Date date = Calendar.getInstance().getTime();
					String strDate = date.toString();
					// The GUID is encrypted and then URL-encoded, so the cipher text survives in
					// the query string.
					String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
					String params = "&identifier=TopMoversForm&count=10&type=VolumeLeaders&date=" + URLEncoder.encode(strDate, "UTF-8");
					String call = AppConfig.serverURL + "TopMoversServlet?userid=" + Logs.UserNameEncrypt
							+ "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guidEnc + params;
					client.execute(call);
				}

			} catch (Exception e) {
				Utilities.handleException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Set after every run, including one whose work ended in the catch above.
			isLoadFormDB = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Clearing the flag first means replies already in flight will not repost their loops.
		isActivityResumed = false;
		indicesHandler.removeCallbacks(indicesRunnable);
		marketFeedHandler.removeCallbacks(marketFeedRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The message timer and the ping-pong posts of this screen end with it.
		closeAllTimer();
		pingPongHandler.removeCallbacksAndMessages(null);
	}

	private void setScripAutoFill() {
		// The TreeSet sorts and removes duplicates, so entries arriving as "XYZ:M1", "ABC:M1",
		// "ABC:M1" are offered as "ABC:M1", "XYZ:M1".
		TreeSet<String> scripSet = new TreeSet<String>();
		scripSet.addAll(Logs.allScripAndMarket);
		ArrayAdapter<String> dataAdapterScrip = new ArrayAdapter<String>(this, R.layout.my_auto_search_list_item,
				new ArrayList<String>(scripSet));
		autoCompleteSearch.setAdapter(dataAdapterScrip);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Points the shared ping-pong result handler at the screen now in front.
		PingPongCallResultProcess.context=this;
		
		isActivityResumed = true;
		// MainTabActivity.mTabHost is static; the tab bar is shown again whenever this screen
		// resumes.
		MainTabActivity.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		// Rebuilt on every resume, so scrips added to Logs.allScripAndMarket while away become
		// suggestions.
		HomeActivity.this.setScripAutoFill();

		// Closing before starting keeps one message timer per instance when onResume runs again.
		closeMessageDisplayTimer();
		timerMessageDisplay = new Timer();
		timerMessageDisplay.scheduleAtFixedRate(new MessageDisplayTimer(), 0, AppConfig.messageDisplayMinimumTimer);

		// Resubscribes on every resume, so the server's list matches Logs.userSubscribeList.
		subscribeCall();

		// The first poll of each loop uses the minimum delay; the result handlers post later polls
		// with the maximum delay.
		indicesHandler.postDelayed(indicesRunnable, AppConfig.indicesMinimumTimer);
		marketFeedHandler.postDelayed(marketFeedRunnable, AppConfig.marketFeedMinimumTimer);

		// "Pre-Open" must be tested before "Open", because "Pre-Open" also contains "Open". "RDY"
		// shows as Closed in pink, and any unmatched status is shown as it is, in white.
		if (Logs.marketStatus.contains("Closed")) {
			marketStatusText.setText("Closed");
			marketStatusText.setTextColor(getResources().getColor(R.color.pink));
		} else if (Logs.marketStatus.contains("Pre-Open")) {
			marketStatusText.setText("Pre-Open");
			marketStatusText.setTextColor(getResources().getColor(R.color.green));
		} else if (Logs.marketStatus.contains("Open")) {
			marketStatusText.setText("Open");
			marketStatusText.setTextColor(getResources().getColor(R.color.green));
		} else if (Logs.marketStatus.contains("OHO")) {
			marketStatusText.setText("OHO");
			marketStatusText.setTextColor(getResources().getColor(R.color.green));
		} else if (Logs.marketStatus.contains("OHP")) {
			marketStatusText.setText("OHP");
			marketStatusText.setTextColor(getResources().getColor(R.color.green));
		} else if (Logs.marketStatus.contains("RDY")) {
			marketStatusText.setText("Closed");
			marketStatusText.setTextColor(getResources().getColor(R.color.pink));
		} else {
			marketStatusText.setText(Logs.marketStatus);
			marketStatusText.setTextColor(getResources().getColor(R.color.white));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no further action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both this call and the super call, which routes Back to onBackPressed on key up, end in
		// the empty override below, so Back never closes this screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Overriding with no body keeps the default finish() from running.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	/**
	 * Row remove handler; RemoveScrip maps the tapped view to its row position and removes that
	 * key.
	 */
	public void onCrossClick(View view) {
		new RemoveScrip(view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onOrderClick(View view) {
		try {
			// The order dialog is rebuilt and shown before OrderActivity starts.
			initOrderProgressDialog();
			progressDialogOrderActivity.show();
			Intent intent = new Intent(HomeActivity.this, OrderActivity.class);
			// Keys are "scrip:market", so "ABC:M1" sends Scrip "ABC" and Market "M1". Any
			// exception here is passed to handleException.
			int index = listView.getPositionForView(view);
			String scripKey = Logs.userSubscribeList.get(index);
			intent.putExtra("Scrip", scripKey.split("\\:", -1)[0]);
			intent.putExtra("Market", scripKey.split("\\:", -1)[1]);
			startActivity(intent);
		} catch (Exception e) {
			utilities.handleException(e);
		}

	}

	/**
	 * Adds the typed scrip: blank input is ignored, and input is refused when the list already
	 * holds AppConfig.marketWatchScripCount keys.
	 */
	public void onAddScripButtonClick(View view) {
		String addText = autoCompleteSearch.getText().toString().trim();
		if (addText.length() > 0) {

			if (Logs.userSubscribeList.size() < AppConfig.marketWatchScripCount) {
				// With limit -1, "ABC:" splits into "ABC" and an empty market instead of a
				// one-element array.
				if (addText.contains(":")) {
					String[] scripAndMarket = addText.split("\\:", -1);
					String scrip = scripAndMarket[0];
					String market = scripAndMarket[1];
					addScrip(scrip, market);
					toastText.setText(scrip + " added to your Profile!");
					toast.show();
				} else {
					// A bare symbol gets its market from Utilities.GetMarketFromSymbol.
					addScrip(addText, Utilities.GetMarketFromSymbol(addText));
					// This toast shows before AddUserScrip runs; a duplicate later replaces it
					// with the "already exists" message.
					toastText.setText(addText + " added to your Profile!");
					toast.show();
				}
			} else {
				toastText.setText("You can't add more than 50 scrips!");
				toast.show();
			}

			// The search box is cleared after any non-blank attempt, including one refused for
			// size.
			if (autoCompleteSearch.length() > 0) {
				TextKeyListener.clear(autoCompleteSearch.getText());
			}
		}
	}

	/**
	 * cancel stops future runs and purge drops the cancelled tasks. Setting the field to null
	 * makes repeated calls do nothing.
	 */
	private void closeMessageDisplayTimer() {
		try {
			if (timerMessageDisplay != null) {
				timerMessageDisplay.cancel();
				timerMessageDisplay.purge();
				timerMessageDisplay = null;
			}
		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}

	/**
	 * Same close-then-start sequence that onResume writes inline.
	 */
	private void startMessageDisplayTimer() {
		closeMessageDisplayTimer();
		timerMessageDisplay = new Timer();
		timerMessageDisplay.scheduleAtFixedRate(new MessageDisplayTimer(), 0, AppConfig.messageDisplayMinimumTimer);
	}

	public void onSettingBtnClick(View v) {
		Intent i = new Intent(HomeActivity.this, SettingsActivity.class);
		startActivity(i);

	}
	/**
	 * Sends the whole current list to the server as a subscription. For [ABC:M1, XYZ:M2] the
	 * action is "MKT-FEED|[ABC:M1, XYZ:M2]", URL-encoded.
	 */
	private void subscribeCall() {
		try {
			HttpCall client = new HttpCall(getApplicationContext(),
					new HomeActivity.SubscribeCallResultProcess());
			Date date = Calendar.getInstance().getTime();
			String action = URLEncoder.encode("MKT-FEED|" + Logs.userSubscribeList.toString(), "UTF-8");
			String strDate = URLEncoder.encode(date.toString(), "UTF-8");
			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

			String call = AppConfig.serverURL + "feed?SESSION_ID=" + Logs.SessionID + "&userid="
					+ Logs.UserNameEncrypt + "&usercode=" + Logs.UserCodeEncrypt + "&Type=Subscribe&Action=" + action
					+ "&abc=" + strDate + "&GUID=" + guidEnc;
			// Runs on the thread pool, so it does not wait behind tasks started with plain
			// execute().
			client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, call);
		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}
	/**
	 * The five error sentinels, matched ignoring case, open the error dialog. Any other reply only
	 * updates the market status.
	 */
	private class SubscribeCallResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {
			if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				showDialog(result);
			} else {
				subscribeProcess(result);
			}
			return null;
		}
	}

	public void addItemsOnSpinnerIndex() {

		// The four labels are the index names without their spaces ("KSE 100" becomes key
		// "KSE100") in UpdateIndex.
		spinnerIndex = (Spinner) findViewById(R.id.spinnerIndex);
		List<String> list = new ArrayList<String>();
		list.add("KSE 100");
		list.add("KSE 30");
		list.add("KMI 30");
		list.add("ALL SHR");

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerIndex.setAdapter(dataAdapter);

		spinnerIndex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				try {
					((TextView) parentView.getChildAt(0)).setTextColor(getResources().getColor(R.color.orange));
					UpdateIndex();
				} catch (Exception e) {
					Utilities.handleException(e);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

	}

	/**
	 * Fills the header from Logs.indicesBeanMap for the selected label. When the map is empty it
	 * shows zero placeholders.
	 */
	private void UpdateIndex() {

		String currentSpinnerValue = spinnerIndex.getSelectedItem().toString();

		// Preset to the KSE100 entry before the branches, so it stays in place if the label
		// matches none of them.
		indicesBeanObjCurrent = Logs.indicesBeanMap.get("KSE100");
		if (Logs.indicesBeanMap.size() > 0) {

			if (currentSpinnerValue.equalsIgnoreCase("KSE 100")) {
				indicesBeanObjCurrent = Logs.indicesBeanMap.get("KSE100");
				// A change containing "-" shows the downward icon in pink with the sign removed,
				// so "-12.50" reads "12.50"; any other change shows upward in green.
				if (indicesBeanObjCurrent.getIndexChange().contains("-")) {
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
					indexChangeText.setTextColor(getResources().getColor(R.color.pink));
					indexChangeText.setText(indicesBeanObjCurrent.getIndexChange().replace("-", ""));
				} else {
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
					indexChangeText.setTextColor(getResources().getColor(R.color.green));
					indexChangeText.setText(indicesBeanObjCurrent.getIndexChange());
				}
			} else if (currentSpinnerValue.equalsIgnoreCase("KSE 30")) {
				indicesBeanObjCurrent = Logs.indicesBeanMap.get("KSE30");
				if (indicesBeanObjCurrent.getIndexChange().contains("-")) {
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
					indexChangeText.setTextColor(getResources().getColor(R.color.pink));
					indexChangeText.setText(indicesBeanObjCurrent.getIndexChange().replace("-", ""));

				} else {
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
					indexChangeText.setTextColor(getResources().getColor(R.color.green));
					indexChangeText.setText(indicesBeanObjCurrent.getIndexChange());
				}

			} else if (currentSpinnerValue.equalsIgnoreCase("KMI 30")) {
				indicesBeanObjCurrent = Logs.indicesBeanMap.get("KMI30");
				if (indicesBeanObjCurrent.getIndexChange().contains("-")) {
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
					indexChangeText.setTextColor(getResources().getColor(R.color.pink));
					indexChangeText.setText(indicesBeanObjCurrent.getIndexChange().replace("-", ""));

				} else {
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
					indexChangeText.setTextColor(getResources().getColor(R.color.green));
					indexChangeText.setText(indicesBeanObjCurrent.getIndexChange());
				}

			} else if (currentSpinnerValue.equalsIgnoreCase("ALL SHR")) {
				indicesBeanObjCurrent = Logs.indicesBeanMap.get("ALLSHR");
				if (indicesBeanObjCurrent.getIndexChange().contains("-")) {
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
					indexChangeText.setTextColor(getResources().getColor(R.color.pink));
					indexChangeText.setText(indicesBeanObjCurrent.getIndexChange().replace("-", ""));
				} else {
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
					indexChangeText.setTextColor(getResources().getColor(R.color.green));
					indexChangeText.setText(indicesBeanObjCurrent.getIndexChange());
				}
			}

			indexText.setText(indicesBeanObjCurrent.getIndex());
			// Market volume always comes from the ALLSHR entry, whatever index is selected.
			marketVolumeText.setText(Logs.indicesBeanMap.get("ALLSHR").getMarketVolume());

		} else {
			indexText.setText("0.00");
			indexChangeText.setText("0.00");
			marketVolumeText.setText("0.00m");
		}

	}

	/**
	 * Rounds half up by scaling: round(123.456, 2) uses factor 100, so 12345.6 rounds to 12346 and
	 * returns 123.46. Negative places throw. Scaled values past the long range saturate in
	 * Math.round.
	 */
	public double round(double value, int places) {
		if (places < 0) {
			throw new IllegalArgumentException();
		}

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	/**
	 * Removes one row: the UI-thread steps show and dismiss a blocking dialog around the
	 * background removal, save and resubscribe.
	 */
	private class RemoveScrip extends AsyncTask<Void, Void, Void> {
		private View view;

		private RemoveScrip(View view) {
			this.view = view;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(HomeActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Thread.currentThread().setName("Remove Scrip on Cross click");
			try {
				// Removing by index shifts every later key up one place in the shared list.
				int index = listView.getPositionForView(view);
				Logs.userSubscribeList.remove(index);
				if (Logs.userSubscribeList.size() > 0) {
					// The list is saved in its toString form, such as "[ABC:M1, XYZ:M2]". An empty
					// list is saved as "" rather than "[]".
					databaseHandler.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
				} else {
					databaseHandler.scripHandler(Logs.UserNameNormal, "");
				}
				subscribeCall();
			} catch (Exception e) {
				utilities.handleException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// Null check, because the progressDialog field is shared and cleared here after
			// dismissal.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// onPostExecute already runs on the main thread, so runOnUiThread executes this at
			// once.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					marketWatchCustomBaseAdaptor.refill(Logs.userSubscribeList);
					int pos = listView.getFirstVisiblePosition();
					View v = listView.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop();
					listView.setSelectionFromTop(pos, top);
				}
			});

		}
	}

	/**
	 * Posted to the UI thread, so it is safe from any thread.
	 */
	private void setAdaptor() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Setting the adapter resets the scroll, so callers that care capture and restore
				// the position around it.
				listView.setAdapter(marketWatchCustomBaseAdaptor);
			}
		});
	}

	/**
	 * Uses the thread pool, so adds run beside LoadUserScrip, which uses the serial execute().
	 */
	private void addScrip(String scrip, String market) {
		new AddUserScrip(scrip, market).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Adds one key in the background. It returns true only when the key was new and there was
	 * room, and onPostExecute then refreshes the list and resubscribes.
	 */
	private class AddUserScrip extends AsyncTask<Void, Void, Boolean> {

		String scrip, market;

		private AddUserScrip(String scrip, String market) {
			this.scrip = scrip;
			this.market = market;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {

			Thread.currentThread().setName("Add User Scrip = " + scrip + " , Market = " + market);

			if (Logs.userSubscribeList.size() < AppConfig.marketWatchScripCount) {

				// Keys match by exact "scrip:market" text, so "ABC:M1" and "abc:M1" count as
				// different keys.
				if (!Logs.userSubscribeList.contains(scrip + ":" + market)) {
					Logs.userSubscribeList.add(scrip + ":" + market);
					// A bean is stored right away, so the new row has a name before the first feed
					// reply. An unknown key gets "Invalid Scrip".
					MarketFeedBean marketFeedBean = new MarketFeedBean();
					marketFeedBean.setMarket(market);
					marketFeedBean.setScrip(scrip);
					String key = scrip + ":" + market;
					if (Logs.allScripBean.get(key) != null) {
						marketFeedBean.setScripName(Logs.allScripBean.get(key).getScripName());
					} else {
						marketFeedBean.setScripName("Invalid Scrip");
					}

					if (Logs.userSubscribeList.size() > 0) {
						databaseHandler.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
					} else {
						databaseHandler.scripHandler(Logs.UserNameNormal, "");
					}
					Logs.marketFeedBeanMap.put(marketFeedBean.getKey(), marketFeedBean);
					return true;
				} else {
					// A duplicate is not added. Instead, the list scrolls to the existing row, and the
					// message replaces the button's own toast on the UI thread, after it.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							listView.setSelection(Logs.userSubscribeList.indexOf(scrip + ":" + market));
							toastText.setText(scrip + " already exists in Profile!");
							toast.show();
						}
					});
					return false;
				}
			} else {
				// The limit message is shown on the UI thread, replacing the button's own toast.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						toastText.setText("You can't add more than 50 scrips!");
						toast.show();
					}
				});
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean added) {
			super.onPostExecute(added);

			// Only a successful add triggers the refresh and the new subscription.
			if (added) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						marketWatchCustomBaseAdaptor.refill(Logs.userSubscribeList);
						marketWatchCustomBaseAdaptor.notifyDataSetChanged();
						int index = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						int top = (v == null) ? 0 : v.getTop();
						listView.setSelectionFromTop(index, top);
					}
				});
				// Called after the add, so the subscription includes the new key.
				subscribeCall();
			}
		}
	}

	/**
	 * Sets the shared market status from the subscribe reply; replies containing "ENDUP", or
	 * matching no keyword, leave it unchanged.
	 */
	private void subscribeProcess(String result) {
		if (!result.contains("ENDUP")) {
			// load market status
			if (result.contains("Closed")) {
				Logs.marketStatus = "Closed";
			} else if (result.contains("Pre-Open")) {
				Logs.marketStatus = "Pre-Open";
			} else if (result.contains("Open")) {
				Logs.marketStatus = "Open";
			} else if (result.contains("OHO")) {
				Logs.marketStatus = "OHO";
			} else if (result.contains("OHP")) {
				Logs.marketStatus = "OHP";
			} else if (result.contains("RDY")) {
				Logs.marketStatus = "Closed";
			}
		}

	}

	/**
	 * Closes any visible message, then reuses the same dialog with text picked from the reply.
	 */
	private void showDialog(String result) {
		if (dialog != null) {
			dialog.dismiss();
		}

		if (result.equalsIgnoreCase("NoInterNet")) {
			dialog.setMessage("You are not connected to Internet !");
		} else if (result.equalsIgnoreCase("ClientProtocolException")) {
			dialog.setMessage("Some error occurred. Please re-login the App !");
		} else if (result.equalsIgnoreCase("IOException")) {
			dialog.setMessage("Server is not responding. Please refresh or try again later !");
		} else if (result.contains("Exception")) {
			dialog.setMessage("Some exception occurred. Please refresh or try again later !");
		} else if (result.equalsIgnoreCase("ENDUP")) {
			dialog.setMessage("You are disconnected from server. Please re-login the App !");
		} else {
			dialog.setMessage(result);
		}

		dialog.show();
	}

	// *************** Indices View Start ***************
	private class IndicesRunnable implements Runnable {

		@Override
		public void run() {
			Thread.currentThread().setName("Indices Timer Task");
			HttpCall client = new HttpCall(HomeActivity.this.getApplicationContext(),
					new HomeActivity.IndicesCallResultProcess());
			try {
				String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");

				client.execute(AppConfig.serverURL + "ExStatsFeed?SESSION_ID=" + Logs.SessionID + "&userid="
						+ Logs.UserNameEncrypt + "&GUID=" + guidEnc);
			} catch (Exception e) {
				utilities.handleException(e);
			}
		}
	}

	/**
	 * Routes the indices reply: error sentinels retry after the maximum delay while resumed,
	 * "logout" ends the session, and anything else is parsed.
	 */
	private class IndicesCallResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {
			try {
				if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
						|| result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
						|| result.equalsIgnoreCase("ENDUP")) {
					utilities.println("IndicesCallResultProcess in Home Activity Some Error");
					if (HomeActivity.this.isActivityResumed) {
						HomeActivity.this.indicesHandler.removeCallbacks(HomeActivity.this.indicesRunnable);
						HomeActivity.this.indicesHandler.postDelayed(HomeActivity.this.indicesRunnable, AppConfig.indicesMaximumTimer);
					}
				} else if (result.equalsIgnoreCase("logout")) {
					HomeActivity.this.logout();
				} else {
					HomeActivity.this.indicesProcess(result);
				}
			} catch (Exception e) {
				Utilities.handleException(e);
			}
			return null;
		}

	}

	/**
	 * Parses the indices reply into Logs.indicesBeanMap and refreshes the header on the UI thread.
	 */
	private void indicesProcess(String result) {
		if (result != null) {
			try {
				// Sections are split on '$'. In each of the first four, the text after '^' holds
				// ';' fields: 0 is the first bean argument, 1 is the index value, 2 to 6 are
				// passed through, and 10 and 11 are volume and value.
				strIndicesArr = result.split("\\$");
				if (strIndicesArr.length > 0) {
					// all shr
					String[] fields = strIndicesArr[0].split("\\^")[1].split(";");
					// Example: field 10 = "123400000" gives 123.4, rounded to 123.4, shown as
					// "123.4m". Double.toString drops the trailing zero here, while valueText below
					// goes through "#,##0.00", so 1234.5 becomes "1,234.50m".
					double volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
					double valueInMillions = Double.parseDouble(fields[11]) / 1000000;
					String mVolume = round(volumeInMillions, 2) + "";
					mVolume += "m";
					String roundValue = round(valueInMillions, 2) + "";
					// Groups thousands with two decimals, so 45123.4 shows as "45,123.40".
					DecimalFormat df = new DecimalFormat("##,##0.00");
					DecimalFormat valueFormat = new DecimalFormat("#,##0.00");
					String valueText = valueFormat.format(Double.parseDouble(roundValue)) + "m";
					String index = df.format(Double.parseDouble(fields[1]));
					IndicesBean allShrBeanObj = new IndicesBean(fields[0], index, fields[2], fields[3], fields[4],
							fields[5], fields[6], mVolume, valueText);
					Logs.indicesBeanMap.put(allShrBeanObj.getIndexName(), allShrBeanObj);

					// kse 100
					fields = strIndicesArr[1].split("\\^");
					fields = fields[1].split(";");

					volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
					valueInMillions = Double.parseDouble(fields[11]) / 1000000;
					mVolume = round(volumeInMillions, 2) + "";
					mVolume += "m";
					roundValue = round(valueInMillions, 2) + "";
					valueText = valueFormat.format(Double.parseDouble(roundValue)) + "m";
					index = df.format(Double.parseDouble(fields[1]));

					IndicesBean kse100BeanObj = new IndicesBean(fields[0], index, fields[2], fields[3], fields[4],
							fields[5], fields[6], mVolume, valueText);
					Logs.indicesBeanMap.put(kse100BeanObj.getIndexName(), kse100BeanObj);

					// kse 30
					fields = strIndicesArr[2].split("\\^");
					fields = fields[1].split(";");

					volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
					valueInMillions = Double.parseDouble(fields[11]) / 1000000;
					mVolume = round(volumeInMillions, 2) + "";
					mVolume += "m";
					roundValue = round(valueInMillions, 2) + "";
					index = df.format(Double.parseDouble(fields[1]));
					valueText = valueFormat.format(Double.parseDouble(roundValue)) + "m";

					IndicesBean kse30BeanObj = new IndicesBean(fields[0], index, fields[2], fields[3], fields[4],
							fields[5], fields[6], mVolume, valueText);
					Logs.indicesBeanMap.put(kse30BeanObj.getIndexName(), kse30BeanObj);

					// kmi 30
					fields = strIndicesArr[3].split("\\^");
					fields = fields[1].split(";");
					volumeInMillions = Double.parseDouble(fields[10]) / 1000000;
					valueInMillions = Double.parseDouble(fields[11]) / 1000000;
					mVolume = round(volumeInMillions, 2) + "";
					mVolume += "m";
					roundValue = round(valueInMillions, 2) + "";
					valueText = valueFormat.format(Double.parseDouble(roundValue)) + "m";
					index = df.format(Double.parseDouble(fields[1]));

					IndicesBean kmi30BeanObj = new IndicesBean(fields[0], index, fields[2], fields[3], fields[4],
							fields[5], fields[6], mVolume, valueText);
					Logs.indicesBeanMap.put(kmi30BeanObj.getIndexName(), kmi30BeanObj);

				}

				// A short or malformed response throws before this, and the catch below reschedules
				// instead. It only reposts while resumed, so a reply that lands after onPause ends
				// the loop.
				if (HomeActivity.this.isActivityResumed) {
					indicesHandler.removeCallbacks(indicesRunnable);
					indicesHandler.postDelayed(indicesRunnable, AppConfig.indicesMaximumTimer);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							UpdateIndex();
						}
					});
				}
			} catch (Exception e) {
				// The failure is only printed; the loop is kept alive by reposting while resumed.
				utilities.println(e);
				if (HomeActivity.this.isActivityResumed) {
					indicesHandler.removeCallbacks(indicesRunnable);
					indicesHandler.postDelayed(indicesRunnable, AppConfig.indicesMaximumTimer);
				}
			}
		}
	}

	// *************** Market Feed View Start ***************
	private class MarketFeedRunnable implements Runnable {

		@Override
		public void run() {
			try {

				Thread.currentThread().setName("Market Watch Timer Task");

				// called Server For price Feeds
				HttpCall client = new HttpCall(getApplicationContext(),
						new HomeActivity.MarketFeedCallResultProcess());
				Date date = Calendar.getInstance().getTime();
				String strDate = URLEncoder.encode(date.toString(), "UTF-8");
				String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
				String call = AppConfig.serverURL + "feed?SESSION_ID=" + Logs.SessionID + "&userid="
						+ Logs.UserNameEncrypt + "&usercode=" + Logs.UserCodeEncrypt + "&Type=Recieve&Action=&abc="
						+ strDate + "&GUID=" + guidEnc;
				client.execute(call);
			} catch (Exception ex) {
				Utilities.handleException(ex);
			}

		}
	}

	/**
	 * Routes the feed reply in the same way as the indices reply, but parses on a new thread.
	 */
	private class MarketFeedCallResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {

			final String res = result;
			try {
				if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
						|| result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
						|| result.equalsIgnoreCase("ENDUP")) {
					Utilities.println("MarketFeedCallResultProcess in Home Activity Some Error");
					if (HomeActivity.this.isActivityResumed) {
						HomeActivity.this.marketFeedHandler.removeCallbacks(HomeActivity.this.marketFeedRunnable);
						HomeActivity.this.marketFeedHandler.postDelayed(HomeActivity.this.marketFeedRunnable, AppConfig.marketFeedMaximumTimer);
					}
				} else if (result.equalsIgnoreCase("logout")) {
					HomeActivity.this.logout();
				} else {
					// marketFeedProcess is synchronized, so replies that overlap are parsed one at
					// a time.
					new Thread(new Runnable() {

						@Override
						public void run() {
							marketFeedProcess(res);
						}
					}).start();
				}
			} catch (Exception e) {
				Utilities.handleException(e);
			}
			return null;
		}
	}

	/**
	 * Merges one feed reply into Logs.marketFeedBeanMap and updates Logs.marketStatus. Every call,
	 * including one with null input, ends by repainting the list position and status text.
	 */
	private synchronized void marketFeedProcess(String respWatchFeeds) {

		if (respWatchFeeds != null) {
			try {
				if (respWatchFeeds.length() > 0 && respWatchFeeds.contains("MKT-FEED")) {
					MarketFeedBean marketFeedBean;
					// Replies are split on '%'. Part 1 carries the market status. Part 0 holds
					// rows after its first '*', rows are separated by "||", and each row has ';'
					// fields 0 to 19 in the setter order below.
					String strFeedArr[] = respWatchFeeds.split("\\%");
					if (strFeedArr.length > 0) {
						if (strFeedArr[1].contains("Closed")) {
							Logs.marketStatus = "Closed";
						} else if (strFeedArr[1].contains("Pre-Open")) {
							Logs.marketStatus = "Pre-Open";
						} else if (strFeedArr[1].contains("Open")) {
							Logs.marketStatus = "Open";
						} else if (strFeedArr[1].contains("OHO")) {
							Logs.marketStatus = "OHO";
						} else if (strFeedArr[1].contains("OHP")) {
							Logs.marketStatus = "OHP";
						} else if (strFeedArr[1].contains("RDY")) {
							Logs.marketStatus = "Closed";
						}

						String[] rows = strFeedArr[0].split("\\*");
						rows = rows[1].split("\\|\\|");
						String[] fields;
						for (int i = 0; i < rows.length; i++) {
							fields = rows[i].split(";");
							marketFeedBean = new MarketFeedBean();
							MarketFeedBean marketFeedBeanOld = new MarketFeedBean();
							String key = fields[0] + ":" + fields[1];
							if (Logs.allScripBean.get(key) != null) {
								marketFeedBean.setScripName(Logs.allScripBean.get(key).getScripName());
							} else {
								marketFeedBean.setScripName("Invalid Scrip");
							}
							marketFeedBean.setScrip(fields[0]);
							marketFeedBean.setMarket(fields[1]);
							// Each numeric field is parsed in its own try, so one bad value keeps
							// that field's default and the rest of the row is still read.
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

							String beanKey = marketFeedBean.getKey();
							// Each change flag compares the new value with the stored bean; for
							// example, buy 10.5 then 10.7 gives isBuyGain HIGH. A key seen for the
							// first time gets UNCHANGED on all four flags.
							if (Logs.marketFeedBeanMap.get(beanKey) != null) {
								marketFeedBeanOld = Logs.marketFeedBeanMap.get(beanKey);
								// check for Buy Image to show Red or Green Image
								if (marketFeedBeanOld.getBuy() < marketFeedBean.getBuy()) {
									marketFeedBean.isBuyGain = ChangeStatus.HIGH;
								} else if (marketFeedBeanOld.getBuy() > marketFeedBean.getBuy()) {
									marketFeedBean.isBuyGain = ChangeStatus.LOW;
								} else if (marketFeedBeanOld.getBuy() == marketFeedBean.getBuy()) {
									marketFeedBean.isBuyGain = ChangeStatus.UNCHANGED;
								}

								// check for Sell Image to show Red or Green Image
								if (marketFeedBeanOld.getSell() < marketFeedBean.getSell()) {
									marketFeedBean.isSellGain = ChangeStatus.HIGH;
								} else if (marketFeedBeanOld.getSell() > marketFeedBean.getSell()) {
									marketFeedBean.isSellGain = ChangeStatus.LOW;
								} else if (marketFeedBeanOld.getSell() == marketFeedBean.getSell()) {
									marketFeedBean.isSellGain = ChangeStatus.UNCHANGED;
								}
								if (marketFeedBeanOld.getBuyVolume() < marketFeedBean.getBuyVolume()) {
									marketFeedBean.isBuyVolumeGain = ChangeStatus.HIGH;
								} else if (marketFeedBeanOld.getBuyVolume() > marketFeedBean.getBuyVolume()) {
									marketFeedBean.isBuyVolumeGain = ChangeStatus.LOW;
								} else if (marketFeedBeanOld.getBuyVolume() == marketFeedBean.getBuyVolume()) {
									marketFeedBean.isBuyVolumeGain = ChangeStatus.UNCHANGED;
								}
								if (marketFeedBeanOld.getSellVolume() < marketFeedBean.getSellVolume()) {
									marketFeedBean.isSellVolumeGain = ChangeStatus.HIGH;
								} else if (marketFeedBeanOld.getSellVolume() > marketFeedBean.getSellVolume()) {
									marketFeedBean.isSellVolumeGain = ChangeStatus.LOW;
								} else if (marketFeedBeanOld.getSellVolume() == marketFeedBean.getSellVolume()) {
									marketFeedBean.isSellVolumeGain = ChangeStatus.UNCHANGED;
								}
							} else {
								marketFeedBean.isBuyGain = marketFeedBean.isSellGain = marketFeedBean.isBuyVolumeGain = marketFeedBean.isSellVolumeGain = ChangeStatus.UNCHANGED;
							}
							// The new bean replaces the old one, so the next reply compares
							// against this one.
							Logs.marketFeedBeanMap.put(beanKey, marketFeedBean);
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								marketWatchCustomBaseAdaptor.refill(Logs.userSubscribeList);
							}
						});
					}
				}

				if (isActivityResumed) {
					marketFeedHandler.removeCallbacks(marketFeedRunnable);
					marketFeedHandler.postDelayed(marketFeedRunnable, AppConfig.marketFeedMaximumTimer);
				}
			} catch (Exception e) {
				Utilities.handleException(e);
			}
		}
		// Restores the scroll position and repaints the status with the same mapping as onResume.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int index = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();
				listView.setSelectionFromTop(index, top);

				if (Logs.marketStatus.contains("Closed")) {
					marketStatusText.setText("Closed");
					marketStatusText.setTextColor(getResources().getColor(R.color.pink));
				} else if (Logs.marketStatus.contains("Pre-Open")) {
					marketStatusText.setText("Pre-Open");
					marketStatusText.setTextColor(getResources().getColor(R.color.green));
				} else if (Logs.marketStatus.contains("Open")) {
					marketStatusText.setText("Open");
					marketStatusText.setTextColor(getResources().getColor(R.color.green));
				} else if (Logs.marketStatus.contains("OHO")) {
					marketStatusText.setText("OHO");
					marketStatusText.setTextColor(getResources().getColor(R.color.green));
				} else if (Logs.marketStatus.contains("OHP")) {
					marketStatusText.setText("OHP");
					marketStatusText.setTextColor(getResources().getColor(R.color.green));
				} else if (Logs.marketStatus.contains("RDY")) {
					marketStatusText.setText("Closed");
					marketStatusText.setTextColor(getResources().getColor(R.color.pink));
				} else {
					marketStatusText.setText(Logs.marketStatus);
					marketStatusText.setTextColor(getResources().getColor(R.color.white));
				}
			}
		});
	}

	// *************** Default Scrip Start ***************
	private class DefaultScripCallResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {
			String[] rows, fields;
			// indexOf must be above 0, so a reply starting with '|' is ignored. Only rows 0 to 2
			// are read, and only when a ';' appears after their first character.
			if (result.indexOf("|") > 0) {
				rows = result.split("\\|", -1);
				String scripKey;
				for (int i = 0; i < rows.length; i++) {
					if (i <= 2) {
						if (rows[i].indexOf(";") > 0) {
							fields = rows[i].split("\\;", -1);
							// The first field is the symbol, and its market comes from the symbol:
							// "ABC;…" becomes "ABC:" plus that market.
							scripKey = fields[0] + ":" + Utilities.GetMarketFromSymbol(fields[0]);
							if (!Logs.userSubscribeList.contains(scripKey))
								Logs.userSubscribeList.add(scripKey);
							// The adapter is refilled and a subscribe call is sent for each
							// accepted row, so up to three calls are made.
							marketWatchCustomBaseAdaptor.refill(Logs.userSubscribeList);
							if (Logs.userSubscribeList.size() > 0) {
								subscribeCall();
							}
						}
					}
				}
			}
			return null;
		}

	}

	/**
	 * Ends the session: stops the message timer, warns the user, notifies the server, opens the
	 * login screen and finishes this activity.
	 */
	@Override
	public void logout() {
		closeAllTimer();
		toastText.setText("Your Session has been expired.");
		toast.show();
		logoutFromServer();
		Intent i = new Intent(context, LoginActivity.class);
		// The intent starts from the base context, which is not an activity, so it needs a new
		// task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		homeActivity.finish();
	}

	private void closeAllTimer() {
		closeMessageDisplayTimer();
	}

	/**
	 * Sends the logout request; LogoutCallResultProcess saves the watch list when the reply
	 * arrives.
	 */
	private void logoutFromServer() {
		HttpCall client = new HttpCall(HomeActivity.this, new LogoutCallResultProcess());
		try {
			Date date = Calendar.getInstance().getTime();
			String strDate = URLEncoder.encode(date.toString(), "UTF-8");
			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
			String call = AppConfig.serverURL + "LogOut?date=" + strDate + "&userid="
					+ Logs.UserNameEncrypt + "&SESSION_ID=" + Logs.SessionID + "&GUID=" + guidEnc;
			client.execute(call);
		} catch (Exception e) {
			utilities.handleException(e);
		}

	}

	private class LogoutCallResultProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {
			try {
				// The list is saved whatever the reply says, in the same "[a, b]" or "" form used
				// elsewhere.
				if (Logs.userSubscribeList.size() > 0) {
					databaseHandler.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
				} else {
					databaseHandler.scripHandler(Logs.UserNameNormal, "");
				}
			} catch (Exception e) {
				utilities.handleException(e);
			}
			return null;
		}
	}

	/**
	 * Queues a message once per text: the map keys on the message, so a second bean with the same
	 * text is dropped. Display removes the bean from the list but not from the map, so that text
	 * is never queued again in this process.
	 */
	private void storeMessage(MessageBean bean) {
		if (!Logs.messageMap.containsKey(bean.getMessage())) {
			Logs.messageMap.put(bean.getMessage(), bean);
			Logs.messageList.add(bean);
		}
	}

	/**
	 * Runs on the Timer's thread. Each tick shows at most one message, taking the newest, so a
	 * queue of [A, B] shows B and then A on the next tick.
	 */
	private class MessageDisplayTimer extends TimerTask {
		@Override
		public void run() {
			try {
				Thread.currentThread().setName("Message Display Timer Task");
				if (Logs.messageList.size() > 0) {
					final MessageBean bean = Logs.messageList.remove(Logs.messageList.size() - 1);
					// The toast view is changed on the UI thread only.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							toastText.setText(bean.getMessage());
							toast.show();
						}
					});
				}
			} catch (Exception ex) {
				Utilities.handleException(ex);
			}
		}
	}

}
