/*
 * Runs a sign-in where the server picks which password characters to ask for, then loads accounts
 * and scrips before opening the tab screen. onCreate builds the dialogs, disables all twelve
 * character fields and calls getPasswordPosition. Its pipe-separated reply goes through
 * getPasswordPositionResultProcess and getPasswordPositionValidation into Logs and AppConfig, and
 * then the requested fields are enabled. onLoginClick sends the encrypted name and characters;
 * LoginValidation fills Logs from the JSON reply and ResponseHandler branches on Logs.Identifier.
 * Identifiers 0 and 14 lead to setDateTime, LoadAllAccountRequest and LoadAllScrip in turn, ending
 * in loadMainTabActivity. The login call needs the GUID, encryption key and serverURL from the
 * position reply, so the login button stays disabled until setPasswordPosition runs.
 */
package com.rensatra.eclear.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Beans.AccountBean;
import com.rensatra.eclear.Beans.ScripBean;
import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Component.MainTabActivity;
import com.rensatra.eclear.Component.NxGEditText;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.Profile.HomeActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.Settings.ChangePIN;
import com.rensatra.eclear.Settings.ChangePassword;
import com.rensatra.eclear.Settings.RegisterActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen that asks for the user name and selected characters of the
 * password.
 */
public class LoginActivity extends Activity {

	// UI references
	private NxGEditText txtUserName;
	/**
	 * One field per password character position, 1 to 12; setPasswordPosition enables only the
	 * positions listed in Logs.PasswordPositionArray.
	 */
	private NxGEditText txtPassword1;
	private NxGEditText txtPassword2;
	private NxGEditText txtPassword3;
	private NxGEditText txtPassword4;
	private NxGEditText txtPassword5;
	private NxGEditText txtPassword6;
	private NxGEditText txtPassword7;
	private NxGEditText txtPassword8;
	private NxGEditText txtPassword9;
	private NxGEditText txtPassword10;
	private NxGEditText txtPassword11;
	private NxGEditText txtPassword12;
	/**
	 * Shows the prompt naming which character positions to type, built in setPasswordPosition.
	 */
	private NxGEditText partialTxt;
	private Button btnLogin;
	/**
	 * The one progress spinner shared by every step. dismissProgressDialog sets it to null, and
	 * the next step creates a new one. setDateTime and LoadAllAccountRequest reuse the existing
	 * instance, so they expect it to be non-null.
	 */
	private ProgressDialog pDialog;
	/**
	 * Its OK button opens ChangePassword with Tag 2 and finishes this activity; ResponseHandler
	 * uses it for several identifiers.
	 */
	private AlertDialog dialog_changePWD;
	/**
	 * Its OK button opens ChangePIN with Tag 2 and finishes this activity; it is used for
	 * identifier 9.
	 */
	private AlertDialog dialog_changePIN;
	/**
	 * Its OK button opens the store page for appPackageName.
	 */
	private AlertDialog dialog_updateApp;
	/**
	 * General message dialog whose OK only dismisses it; callers set the message before each show.
	 */
	private AlertDialog dialog;
	private String appPackageName;
	private ImageView houseLogo;
	private static final String TAG = "LoginActivity";
	private String isDemoRegAllow;
	boolean DEVELOPEER_MODE = false;
	/**
	 * Holds the first pipe-separated field of the position reply.
	 */
	private String dateTime;

	/**
	 * Created in onLoginClick. LoginValidation, setDateTime and LoadAllAccountRequest call Encrypt
	 * on it, so they depend on a login attempt having set it.
	 */
	public static Utilities utilities = null;
	/**
	 * Maps position keys "1".."12" to ordinal words for the prompt, e.g. "3" to "3rd".
	 */
	HashMap<String, String> indexMap = new HashMap<String, String>(12);
	/**
	 * Maps the same keys to their fields, so a server position such as "7" selects txtPassword7
	 * directly.
	 */
	HashMap<String, NxGEditText> indexPassword = new HashMap<String, NxGEditText>(
			12);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int SDK_INT = Build.VERSION.SDK_INT;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_partial);

		// Above API 9, permitAll turns off StrictMode's thread checks, so network and disk work on
		// the main thread is not flagged.
		if (SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Both branches compare fixed literals: with "ECLEAR" against "PSX" this block is skipped,
		// and the block at 111 runs.
		if ("ECLEAR".equalsIgnoreCase("PSX")) {
			AppConfig.baseURL = "http://172.16.42.227/pero/";
			AppConfig.houseURL = "http://www.psx.com.pk/";
		}
		if ("ECLEAR".equalsIgnoreCase("ECLEAR")) {
			// The base URL can be overridden through the eclear.baseURL system property; otherwise
			// the default shown is used.
			AppConfig.baseURL = System.getProperty("eclear.baseURL", "https://oms.clearing-house.example/pero/");
			AppConfig.houseURL = "https://clearing-house.example/";
		}

		appPackageName = getPackageName();
		// Calls Logs.setStaticVariablesEmpty before this session's values are written into Logs.
		Logs.setStaticVariablesEmpty();

		houseLogo = (ImageView) findViewById(R.id.imageLogin);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		partialTxt = (NxGEditText) findViewById(R.id.partialTxt);
		txtUserName = (NxGEditText) findViewById(R.id.txtUserName);

		txtPassword1 = (NxGEditText) findViewById(R.id.txtPassword1);
		txtPassword2 = (NxGEditText) findViewById(R.id.txtPassword2);
		txtPassword3 = (NxGEditText) findViewById(R.id.txtPassword3);
		txtPassword4 = (NxGEditText) findViewById(R.id.txtPassword4);
		txtPassword5 = (NxGEditText) findViewById(R.id.txtPassword5);
		txtPassword6 = (NxGEditText) findViewById(R.id.txtPassword6);
		txtPassword7 = (NxGEditText) findViewById(R.id.txtPassword7);
		txtPassword8 = (NxGEditText) findViewById(R.id.txtPassword8);
		txtPassword9 = (NxGEditText) findViewById(R.id.txtPassword9);
		txtPassword10 = (NxGEditText) findViewById(R.id.txtPassword10);
		txtPassword11 = (NxGEditText) findViewById(R.id.txtPassword11);
		txtPassword12 = (NxGEditText) findViewById(R.id.txtPassword12);

		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		txtVersion.setText(AppConfig.ClientVersion);

		houseLogo.setImageResource(R.drawable.house_logo);

		// The message starts empty; each caller sets the text before calling show.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Dismiss the dialog
				dialog.dismiss();
			}
		});
		dialog = builder.create();

		AlertDialog.Builder builder_updateApp = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder_updateApp.setMessage("").setTitle("Message")
				.setIcon(R.drawable.message);

		builder_updateApp.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Dismiss the dialog
						dialog.dismiss();
						// update app
						try {
							// Tries the https store link first and, if no activity can handle it,
							// falls back to the market: URI.
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id="
											+ appPackageName)));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id="
											+ appPackageName)));
						}

					}
				});
		dialog_updateApp = builder_updateApp.create();

		AlertDialog.Builder builder_changePWD = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder_changePWD.setMessage("").setTitle("Message")
				.setIcon(R.drawable.message);

		builder_changePWD.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Dismiss the dialog
						dialog.dismiss();
						// Tag 2 is passed to ChangePassword; finish removes the login screen from
						// the back stack.
						Intent i = new Intent(LoginActivity.this,
								ChangePassword.class);
						i.putExtra("Tag", 2);
						startActivity(i);
						finish();
					}
				});

		dialog_changePWD = builder_changePWD.create();

		AlertDialog.Builder builder_changePIN = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder_changePIN.setMessage("").setTitle("Message")
				.setIcon(R.drawable.message);

		builder_changePIN.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Dismiss the dialog
						dialog.dismiss();
						Intent i = new Intent(LoginActivity.this,
								ChangePIN.class);
						i.putExtra("Tag", 2);
						startActivity(i);
						finish();
					}
				});

		dialog_changePIN = builder_changePIN.create();

		AlertDialog.Builder builder_home = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder_home.setMessage("").setTitle("Message")
				.setIcon(R.drawable.message);

		builder_home.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Dismiss the dialog
						dialog.dismiss();

						Intent i = new Intent(LoginActivity.this,
								HomeActivity.class);
						startActivity(i);
						finish();
					}
				});

		// The keys are strings because the server sends positions as text, split on ';'.
		indexMap.put("1", "1st");
		indexMap.put("2", "2nd");
		indexMap.put("3", "3rd");
		indexMap.put("4", "4th");
		indexMap.put("5", "5th");
		indexMap.put("6", "6th");
		indexMap.put("7", "7th");
		indexMap.put("8", "8th");
		indexMap.put("9", "9th");
		indexMap.put("10", "10th");
		indexMap.put("11", "11th");
		indexMap.put("12", "12th");

		indexPassword.put("1", txtPassword1);
		indexPassword.put("2", txtPassword2);
		indexPassword.put("3", txtPassword3);
		indexPassword.put("4", txtPassword4);
		indexPassword.put("5", txtPassword5);
		indexPassword.put("6", txtPassword6);
		indexPassword.put("7", txtPassword7);
		indexPassword.put("8", txtPassword8);
		indexPassword.put("9", txtPassword9);
		indexPassword.put("10", txtPassword10);
		indexPassword.put("11", txtPassword11);
		indexPassword.put("12", txtPassword12);

		// Listeners are attached before setDefaultPasswordPositions clears the fields. The
		// setText("") that follows triggers afterTextChanged with empty text, which has length 0,
		// so focus does not move.
		addKeyListener();
		setDefaultPasswordPositions();

		// The button stays grey and disabled until the position reply arrives and
		// setPasswordPosition enables it.
		btnLogin.setEnabled(false);
		btnLogin.setTextColor(getResources().getColor(R.color.black));
		btnLogin.setBackgroundResource(R.drawable.button__grey_bg);

		// Starts the first server round trip; nothing else on the screen works until it returns.
		getPasswordPosition();

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {

		super.onResume();
		// Hands this activity to PingPongCallResultProcess each time the screen comes to the
		// front.
		PingPongCallResultProcess.context = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A first, non-repeated Back press finishes the activity; super.onKeyDown still runs
		// afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	public void onHouseLogoClick(View v) {
		// Opens houseURL, set in onCreate, through a chooser with an empty title.
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri
				.parse(AppConfig.houseURL)), ""));
	}

	public void onSignup(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}

	public void onCatalystLogoClick(View view) {
		startActivity(Intent.createChooser(
				new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.vendor.example/")), ""));
	}

	public void onForgotPassword(View view) {
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds a GET to LoginPositionServletPlain on baseURL with AppVersion 3, AppType android,
	 * LoginType production and BetaAppVersion 6, each URL-encoded. The reply goes to
	 * getPasswordPositionResultProcess.
	 */
	private void getPasswordPosition() {

		try {

			// Any earlier spinner is removed first, so only one is on screen.
			dismissProgressDialog();

			pDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			pDialog.setCancelable(false);
			pDialog.setMessage("Connecting to Server...");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();

			String AppVersion = URLEncoder.encode(
					String.valueOf(3), "UTF-8");
			String AppType = URLEncoder.encode(String.valueOf("android"),
					"UTF-8");
			String LoginType = URLEncoder.encode(String.valueOf("production"),
					"UTF-8");
			String BetaAppVersion = URLEncoder.encode(
					String.valueOf(6), "UTF-8");

			String call = AppConfig.baseURL
					+ "LoginPositionServletPlain?AppVersion=" + AppVersion
					+ "&AppType=" + AppType + "&LoginType=" + LoginType
					+ "&BetaAppVersion=" + BetaAppVersion;

			HttpCall client;
			client = new HttpCall(getApplicationContext(),
					new getPasswordPositionResultProcess());

			System.out.println("call 1: " + call);

			// The CallReturn receives either the body or a token such as "NoInterNet"; the
			// callbacks treat those tokens as failures.
			client.execute(new String[] { call });

		} catch (Exception e) {
			Utilities.handleException(e);
		}

	}

	/**
	 * Joins all twelve fields in position order; disabled fields were cleared, so only requested
	 * characters remain. Example: positions 2, 5, 7 and 11 holding a, b, c and d give "abcd".
	 */
	public void onLoginClick(View v) {

		String name = txtUserName.getText().toString().trim();
		String pass = txtPassword1.getText().toString().trim()
				+ txtPassword2.getText().toString().trim()
				+ txtPassword3.getText().toString().trim()
				+ txtPassword4.getText().toString().trim()
				+ txtPassword5.getText().toString().trim()
				+ txtPassword6.getText().toString().trim()
				+ txtPassword7.getText().toString().trim()
				+ txtPassword8.getText().toString().trim()
				+ txtPassword9.getText().toString().trim()
				+ txtPassword10.getText().toString().trim()
				+ txtPassword11.getText().toString().trim()
				+ txtPassword12.getText().toString().trim();

		Logs.userPartialPassword = pass;

		txtUserName.setDefault();

		if (name.length() <= 0) {
			txtUserName.setError();
			txtUserName.requestFocus();
			Toast.makeText(getApplicationContext(),
					"Please enter User Name!", Toast.LENGTH_SHORT).show();
		} else if (pass.length() <= 3) {
			Toast.makeText(getApplicationContext(),
					"One of the password field is empty!", Toast.LENGTH_SHORT)
					.show();
		} else {
			try {

				dismissProgressDialog();

				pDialog = new ProgressDialog(this,
						AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				pDialog.setCancelable(false);
				pDialog.setMessage("Please wait...");
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.show();

				// A new Utilities per attempt is stored in the static field for the steps that
				// follow.
				utilities = new Utilities();

				// Name, partial password and the GUID from the position reply are encrypted, then
				// URL-encoded, before they are put in the query.
				String userID = URLEncoder.encode(
						utilities.Encrypt(name),
						"UTF-8");
				String userPassword = URLEncoder.encode(utilities.Encrypt(pass),
						"UTF-8");
				String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID),
						"UTF-8");

				Log.d(TAG, "onLoginClick: " + userID);

				// serverURL comes from the position reply, so this URL only exists after
				// getPasswordPositionValidation has parsed it.
				String call = AppConfig.serverURL
						+ "PartialLoginServlet?userid=" + userID + "&password="
						+ userPassword + "&deviceuseragent="
						+ Logs.DeviceUserAgent + "&GUID=" + guidEnc;

				HttpCall client;
				client = new HttpCall(getApplicationContext(),
						new LoginResultProcess());

				client.execute(new String[] { call });

			} catch (UnsupportedEncodingException e1) {
				Utilities.handleException(e1);
			}

		}
	}

	/**
	 * Switches on Logs.Identifier, which LoginValidation set, rather than on ident. Codes 0 and 14
	 * continue to account loading. Codes 3, 4, 10, 11 and 12 go to ChangePassword, and 9 goes to
	 * ChangePIN. Code 6 re-prompts with new positions; the other listed codes show a message.
	 */
	public void ResponseHandler(int ident) {

		switch (Logs.Identifier) {
		case -1:
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog.setMessage("Unable to authenticate. Please try again later!");
			dialog.show();
			break;
		case 0:
			// The spinner is left up here because setDateTime reuses it for "Loading accounts...".
			setDateTime();
			break;
		case 1:
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog.setMessage("Your account has been locked. Please contact administrator!");
			dialog.show();
			break;
		case 2:
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog.setMessage("Your account has been inactive. Please contact administrator!");
			dialog.show();
			break;
		case 3:

			// Records the login time before the user is sent on to change the password.
			Utilities.setLoginDateTime();
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog_changePWD
					.setMessage("Your password has been expired. Please change your password!");
			dialog_changePWD.show();
			break;
		case 4:

			Utilities.setLoginDateTime();
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog_changePWD.setMessage("Please change your password!");
			dialog_changePWD.show();
			break;
		case 5:
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog.setMessage("Your account has been suspended. Please contact administrator!");
			dialog.show();
			break;
		case 6:
			if (pDialog.isShowing())
				pDialog.dismiss();
			// Clears every field, then enables the positions that LoginValidation just replaced
			// from the login reply's PasswordPosition.
			setDefaultPasswordPositions();
			dialog.setMessage("Invalid login credentials!");
			dialog.show();

			setPasswordPosition();
			break;
		case 7:
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog.setMessage("Server is offline. Please try again later!");
			dialog.show();
			break;
		case 8:
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog.setMessage("Either your previous session is not expired yet (re-try after few seconds) or you are already logged in!");
			dialog.show();
			break;
		case 9:

			Utilities.setLoginDateTime();
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog_changePIN.setMessage("Please change your PIN!");
			dialog_changePIN.show();
			break;
		case 10:

			Utilities.setLoginDateTime();
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog_changePWD
					.setMessage("Please change your password and PIN!");
			dialog_changePWD.show();
			break;
		case 11:

			Utilities.setLoginDateTime();
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog_changePWD.setMessage("Please change your password!");
			dialog_changePWD.show();
			break;
		case 12:

			Utilities.setLoginDateTime();
			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog_changePWD
					.setMessage("Please change your password and PIN!");
			dialog_changePWD.show();
			break;
		case 13:

			if (pDialog.isShowing())
				pDialog.dismiss();
			dialog.setMessage("Your Broker has been disabled. Please contact administrator!");
			dialog.show();
			break;
		case 14:

			Logs.Identifier = 14;

			setDateTime();
			break;

		}
	}

	/**
	 * Error tokens go straight to showDialog; any other body is parsed by LoginValidation off the
	 * UI thread.
	 */
	private class LoginResultProcess implements CallReturn {

		public String onCallCompleted(String result) {

			Log.d(TAG, "Debug : " + result);

			if (result.equalsIgnoreCase("NoInterNet")
					|| result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				showDialog(result);
			} else {
				new LoginValidation().execute(result);
			}
			return null;
		}

	}

	/**
	 * Same filter as LoginResultProcess; other replies go to getPasswordPositionValidation.
	 */
	private class getPasswordPositionResultProcess implements CallReturn {

		public String onCallCompleted(String result) {

			if (result.equalsIgnoreCase("NoInterNet")
					|| result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				showDialog(result);
			} else {
				new getPasswordPositionValidation().execute(result);
			}
			return null;
		}

	}

	/**
	 * Replaces the spinner, parses the reply and enables the requested fields. doInBackground
	 * posts the whole parse to the UI thread through runOnUiThread, because the parse shows
	 * dialogs and changes views. onPostExecute then dismisses the spinner.
	 */
	private class getPasswordPositionValidation extends
			AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dismissProgressDialog();

			pDialog = new ProgressDialog(LoginActivity.this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			pDialog.setCancelable(false);
			pDialog.setMessage("Connecting to Server...");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(final String... params) {
			Thread.currentThread().setName("Get Password Position Validation");
			runOnUiThread(new Runnable() {
				public void run() {

					try {
						String jsonStr = params[0];
						if (dialog.isShowing()) {
							dialog.dismiss();
						}

						if (jsonStr.equalsIgnoreCase("NoInterNet")) {
							dialog.setMessage("Request time out. Please check your internet connection and try again later!");
							dialog.show();
						}

						else if (jsonStr
								.equalsIgnoreCase("ClientProtocolException")) {
							dialog.setMessage("There is an error, Please contact to support.");
							dialog.show();
						} else if (jsonStr.equalsIgnoreCase("IOException")) {
							dialog.setMessage("There is an error. Please contact to support.");
							dialog.show();
						} else if (jsonStr.equalsIgnoreCase("Exception")) {
							dialog.setMessage("There is an error! Please contact to support.");
							dialog.show();
						} else {
							String jsonNormal = jsonStr;
							String[] GetDetails;

							// Response fields are separated by '|'
							if (jsonNormal.contains("|")) {
								// The -1 limit keeps trailing empty fields, so indexes stay fixed.
								// The reply needs at least nine fields, 0 to 8; fewer throws
								// ArrayIndexOutOfBoundsException, which the catch at 724 passes to
								// handleException.
								GetDetails = jsonNormal.split("\\|", -1);

								dateTime = GetDetails[0];
								// Positions are ';'-separated, e.g. "2;5;7;11" gives
								// ["2","5","7","11"], the keys for indexMap and indexPassword.
								Logs.PasswordPositionArray = GetDetails[1]
										.split("\\;", -1);
								// The GUID, encryption key and IV, and serverURL stored here are
								// used by every later request in this class.
								Logs.GUID = GetDetails[2];
								AppConfig.encryption_key = GetDetails[3];
								AppConfig.encryption_iv = GetDetails[4];
								String extraData = GetDetails[5];
								AppConfig.serverURL = GetDetails[6];
								String updateNeeded = GetDetails[7];
								String isBetaAllowed = GetDetails[8];

								if ("production".equalsIgnoreCase("beta")) {
									if (updateNeeded
											.equalsIgnoreCase("BetaYes")) {
										dismissProgressDialog();
										dialog_updateApp
												.setMessage("Please update your Beta application!");
										dialog_updateApp.show();
										return;
									} else if (isBetaAllowed
											.equalsIgnoreCase("false")) {
										dismissProgressDialog();
										dialog.setMessage("Beta App Login not allowed, Please Login from Production App!");
										dialog.show();
										return;
									} else if (updateNeeded
											.equalsIgnoreCase("BetaServerOutDated")) {
										dismissProgressDialog();
										dialog.setMessage("Beta Server is out dated. Please contact Administrator!");
										dialog.show();
										return;
									}

								}

								// "Yes" forces the update dialog and "ServerOutDated" shows a
								// message; both return before the fields are enabled. Any other
								// value goes on to show the prompt.
								if (updateNeeded.equalsIgnoreCase("Yes")) {
									dismissProgressDialog();
									dialog_updateApp
											.setMessage("Please update your application!");
									dialog_updateApp.show();
									return;
								} else if (updateNeeded
										.equalsIgnoreCase("ServerOutDated")) {
									dismissProgressDialog();
									dialog.setMessage("Server is out dated. Please contact Administrator!");
									dialog.show();
									return;
								} else {

									// Clearing first means a second reply does not leave fields
									// from earlier positions enabled.
									setDefaultPasswordPositions();
									setPasswordPosition();

								}

							} else {
								// A reply with no '|' is treated as the server being offline.
								dialog.setMessage("Server is offline. Please try again later!");
								dialog.show();
							}
						}
					} catch (Exception e) {
						Utilities.handleException(e);
					}
				}

			});

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			dismissProgressDialog();
		}
	}

	/**
	 * Parses the login reply, copies the session values into Logs, then hands the outcome to
	 * ResponseHandler on the UI thread.
	 */
	private class LoginValidation extends AsyncTask<String, Void, Void> {

		// Set in the background, shown in onPostExecute on the UI thread
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dismissProgressDialog();

			pDialog = new ProgressDialog(LoginActivity.this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			pDialog.setCancelable(false);
			pDialog.setMessage("Please wait...");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();

			// The name is read here, on the UI thread, so doInBackground works from
			// Logs.UserNameNormal rather than from the view.
			Logs.UserNameNormal = txtUserName.getText().toString().trim();
		}

		@Override
		protected Void doInBackground(final String... params) {
			Thread.currentThread().setName("Login Validation");

			try {

				String jsonStr = params[0];

				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				if (jsonStr.equalsIgnoreCase("NoInterNet")) {
					message = "Request time out. Please check your internet connection and try again later!";
				}

				else if (jsonStr.equalsIgnoreCase("ClientProtocolException")) {
					message = "There is an error, Please contact to support.";
				} else if (jsonStr.equalsIgnoreCase("IOException")) {
					message = "There is an error. Please contact to support.";
				} else if (jsonStr.equalsIgnoreCase("Exception")) {
					message = "There is an error! Please contact to support.";
				} else {

					JSONObject jsonObj = new JSONObject(jsonStr);
					// An empty object "{}" is reported as the server being offline.
					if (jsonObj.length() != 0) {

						Logs.UserNameEncrypt = URLEncoder.encode(
								utilities.Encrypt(Logs.UserNameNormal), "UTF-8");
						Logs.UserCode = utilities.Decrypt(jsonObj
								.getString("userCode"));
						Logs.UserCodeEncrypt = URLEncoder.encode(
								utilities.Encrypt(Logs.UserCode), "UTF-8");
						// A non-numeric identifier throws NumberFormatException, caught at 842.
						// That sets message to "Exception", which showDialog turns into "Some
						// exception occurred...".
						Logs.Identifier = Integer.parseInt(jsonObj
								.getString("identifier"));
						// A bad maxOrder is only logged; the rest of the fields are still read.
						try {
							Logs.MaxOrder = Long.parseLong(jsonObj
									.getString("maxOrder"));
						} catch (Exception e) {
							Utilities.handleException(e);
						}
						// The session ID is URL-encoded once here and added as-is to later query
						// strings.
						Logs.SessionID = URLEncoder.encode(
								jsonObj.getString("FeedSessionID"), "UTF-8");
						Logs.CheckPriceLimit = jsonObj
								.getString("checkPriceLimit");
						Logs.VersionDetails = jsonObj
								.getString("versionDetails");
						Logs.PositionTitles = jsonObj
								.getString("positionTitles");
						Logs.CustomErrorMessage = jsonObj
								.getString("customErrorMessage");

						Logs.BrokerName = jsonObj.getString("BrokerName");
						Logs.BrokerCode = jsonObj.getString("BrokerCode");
						Logs.BrokerShortName = jsonObj
								.getString("BrokerShortName");
						Logs.BrokerURL = jsonObj.getString("BrokerURL");
						// Refreshes the positions so that case 6 in ResponseHandler can re-prompt
						// with them.
						Logs.PasswordPositionArray = jsonObj.getString(

						"PasswordPosition").split("\\;", -1);

					} else {
						message = "Server is offline. Please try again later!";
					}
				}

				// When Logs.Identifier is -10, ResponseHandler is skipped and a time-out message
				// is shown instead.
				if (Logs.Identifier != -10) {
					runOnUiThread(new Runnable() {
						public void run() {
							// ResponseHandler shows dialogs and starts activities, so it is posted
							// to the UI thread.
							ResponseHandler(Logs.Identifier);
						}
					});

				} else {
					message = "Request time out. Please check your internet connection and try again later!";
				}

			} catch (JSONException e) {
				Utilities.handleException(e);
				message = "Exception";
			} catch (Exception e) {
				Utilities.handleException(e);
				message = "Exception";
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (message != null)
				showDialog(message);
		}
	}

	/**
	 * Closes the spinner and the message dialog without leaving this screen; LoadAllScrip calls it
	 * on "ENDUP".
	 */
	private void logout() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Disables, empties and greys out all twelve fields; HashMap order does not matter because
	 * each one is treated the same way.
	 */
	private void setDefaultPasswordPositions() {

		for (NxGEditText txt : indexPassword.values()) {
			txt.setEnabled(false);
			txt.setText("");
			txt.setBackgroundResource(R.drawable.defaultborderdisable);
		}

	}

	/**
	 * Builds the prompt from the first four entries, e.g. ["2","5","7","11"] gives "Please Enter
	 * 2nd, 5th, 7th & 11th character of your password." Fewer than four entries throws
	 * ArrayIndexOutOfBoundsException. A key outside "1".."12" gives a null field and a
	 * NullPointerException in the loop. Every listed entry is enabled, including any past the
	 * fourth.
	 */
	private void setPasswordPosition() {

		String first = Logs.PasswordPositionArray[0];
		String second = Logs.PasswordPositionArray[1];
		String third = Logs.PasswordPositionArray[2];
		String fourth = Logs.PasswordPositionArray[3];
		String set = indexMap.get(first) + ", " + indexMap.get(second) + ", "
				+ indexMap.get(third) + " & " + indexMap.get(fourth);

		partialTxt.setText("Please Enter " + set + " character of your password.");

		for (String ind : Logs.PasswordPositionArray) {
			indexPassword.get(ind).setEnabled(true);
			indexPassword.get(ind).setBackgroundResource(R.drawable.defaultborder);
		}

		// The user name is filled in first; then the now-enabled login button is turned white.
		txtUserName.requestFocus();

		btnLogin.setEnabled(true);
		btnLogin.setTextColor(getResources().getColor(R.color.white));
		btnLogin.setBackgroundResource(R.drawable.button_bg);

	}

	/**
	 * Finishing after startActivity keeps the login screen off the back stack.
	 */
	private void loadMainTabActivity() {

		Intent i = new Intent(LoginActivity.this, MainTabActivity.class);

		startActivity(i);
		finish();
	}

	/**
	 * Same error-token filter as the other callbacks; account replies go to LoadAllAccountRequest.
	 */
	private class AccountLoadResultProcess implements CallReturn {

		public String onCallCompleted(String result) {

			if (result.equalsIgnoreCase("NoInterNet")
					|| result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				showDialog(result);
			} else {
				new LoadAllAccountRequest().execute(result);
			}
			return null;
		}
	}

	/**
	 * Fills Logs.accountList and then chooses between the cached scrip table and a server fetch.
	 * The reply is a JSON array whose items are arrays in the form [accountNo, accountName], e.g.
	 * [["A1","Main"]].
	 */
	private class LoadAllAccountRequest extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(final String... params) {

			Thread.currentThread().setName("Loading All Account");

			try {

				String jsonStr = params[0];

				// A reply containing "ENDUP" anywhere skips parsing and leaves the current list
				// unchanged.
				if (!jsonStr.contains("ENDUP")) {

					JSONArray jsonArray = new JSONArray(jsonStr);

					// The list is cleared before filling. If parsing fails partway, the accounts
					// read so far stay in the list.
					Logs.accountList.clear();
					for (int i = 0; i < jsonArray.length(); ++i) {

						String acc = jsonArray.getString(i);
						// getString on a nested array returns its JSON text, which is parsed again
						// here.
						JSONArray jsonArray2 = new JSONArray(acc);

						AccountBean accountObj = new AccountBean();
						accountObj.setAccountNo(jsonArray2.getString(0));
						accountObj.setAccountName(jsonArray2.getString(1));
						Logs.accountList.add(accountObj);

					}

				}
			} catch (JSONException e) {
				Utilities.handleException(e);
			} catch (Exception e) {
				Utilities.handleException(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Reuses the spinner that setDateTime left, switching its text to the scrip step.
			if (pDialog.isShowing())
				pDialog.dismiss();

			pDialog.setMessage("Loading Scrip...");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();

			// Today's date in dd/MM/yyyy form is compared with the stored scrip load date.
			SimpleDateFormat currentDate = new SimpleDateFormat("dd/MM/yyyy");
			Date todayDate = new Date();
			String thisDate = currentDate.format(todayDate);

			DatabaseHandler databaseHandler = new DatabaseHandler(
					getApplicationContext());

			String localDbDate = databaseHandler.getTABLE_LOAD_DATE("scrip");

			// An empty stored date is initialised. localDbDate is still empty afterwards, so this
			// run takes the fetch branch.
			if (localDbDate.isEmpty()) {
				databaseHandler.setTABLE_LOAD_DATE();
			}

			// A cache hit needs a stored date equal to today and at least one row. In that case
			// scrips come from the local table and no request is sent.
			if (localDbDate.equals(thisDate) && !localDbDate.isEmpty()
					&& databaseHandler.getCountScripDataTable() > 0) {
				databaseHandler.getScripDataFromLocalDB();
				if (pDialog.isShowing())
					pDialog.dismiss();
				loadMainTabActivity();
			} else {
				try {
					String guidEnc = URLEncoder.encode(
							utilities.Encrypt(Logs.GUID), "UTF-8");

					HttpCall client;
					client = new HttpCall(getApplicationContext(),
							new ScripLoadResultProcess());

					// Requests ScripServlet with the session ID, the encrypted user name and the
					// encrypted GUID.
					client.execute(new String[] { AppConfig.serverURL
							+ "ScripServlet?SESSION_ID=" + Logs.SessionID
							+ "&userid=" + Logs.UserNameEncrypt + "&GUID="
							+ guidEnc });
				} catch (UnsupportedEncodingException e) {
					Utilities.handleException(e);
				}

			}

		}
	}

	/**
	 * Error tokens go to showDialog; scrip replies go to LoadAllScrip.
	 */
	private class ScripLoadResultProcess implements CallReturn {

		public String onCallCompleted(String result) {

			if (result.equalsIgnoreCase("NoInterNet")
					|| result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				showDialog(result);
			} else {
				new LoadAllScrip().execute(result);
			}
			return null;
		}

	}

	/**
	 * Parses the scrip list into the Logs collections and the local table, then opens the tab
	 * screen. Parsing only happens while Logs.scripListAll is empty. If it already holds data, the
	 * reply is ignored and onPostExecute still moves on.
	 */
	private class LoadAllScrip extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(final String... params) {

			Thread.currentThread().setName("Scrip Loading");

			try {
				if (Logs.scripListAll.isEmpty()) {

					String jsonStr = params[0];

					if (jsonStr.equalsIgnoreCase("NoInterNet")) {
						dialog.setMessage("Request time out. Please check your internet connection and try again later!");
						dialog.show();
					}

					else if (jsonStr
							.equalsIgnoreCase("ClientProtocolException")) {
						dialog.setMessage("There is an error, Please contact to support.");
						dialog.show();
					} else if (jsonStr.equalsIgnoreCase("IOException")) {
						dialog.setMessage("There is an error. Please contact to support.");
						dialog.show();
					} else if (jsonStr.equalsIgnoreCase("Exception")) {
						dialog.setMessage("There is an error! Please contact to support.");
						dialog.show();
					} else if (jsonStr.contains("ENDUP")) {
						// "ENDUP" closes the open dialogs; onPostExecute still opens the tab
						// screen afterwards.
						logout();
					} else {

						JSONArray jsonArray = new JSONArray(jsonStr);
						Log.d(TAG, "doInBackground: " + jsonArray.toString());

						// save all data to local db

						DatabaseHandler databaseHandler = new DatabaseHandler(
								getApplicationContext());

						// The lists and the table are emptied before refilling, so a reload does
						// not duplicate rows.
						Logs.allScrip.clear();
						Logs.allScripAndMarket.clear();
						Logs.scripListAll.clear();
						Logs.allScripBean.clear();

						databaseHandler.truncateTableScripData();

						for (int i = 0; i < jsonArray.length(); ++i) {

							JSONObject jsonObj = jsonArray.getJSONObject(i);

							String market = jsonObj.getString("market");
							String symbol = jsonObj.getString("symbol");
							String symbolName = jsonObj.getString("symbolName");
							String sectorName = jsonObj.getString("sectorName");

							// Rows the server labels ODL are not stored. ODL entries are instead
							// made from REG rows below. Example: a REG row for X gives "X:REG" and
							// "X:ODL", and an ODL row gives nothing.
							if (!(market.equalsIgnoreCase("ODL"))) {

								ScripBean scripObj = new ScripBean();
								scripObj.setMarket(market);
								scripObj.setScrip(symbol);
								scripObj.setScripName(symbolName);
								scripObj.setSectorName(sectorName);

								databaseHandler.saveAllScripData(market, symbol,
										symbolName, sectorName);

								Logs.scripListAll.add(scripObj);
								Logs.allScrip.add(scripObj.getScrip());
								Logs.allScripAndMarket.add(scripObj.getScrip()
										+ ":" + scripObj.getMarket());

								// Groups scrips by market, creating the list the first time a
								// market is seen.
								if (Logs.marketScrip.containsKey(scripObj
										.getMarket())) {
									Logs.marketScrip
											.get(scripObj.getMarket()).add(
													scripObj);
								} else {

									ArrayList<ScripBean> marketScripList = new ArrayList<ScripBean>();
									marketScripList.add(scripObj);
									Logs.marketScrip.put(scripObj.getMarket(),
											marketScripList);
								}

								// Groups scrips by sector the same way.
								if (Logs.sectorScrip.containsKey(scripObj
										.getSectorName())) {
									Logs.sectorScrip.get(
											scripObj.getSectorName()).add(
											scripObj);
								} else {
									ArrayList<ScripBean> sectorScripList = new ArrayList<ScripBean>();
									sectorScripList.add(scripObj);
									Logs.sectorScrip.put(
											scripObj.getSectorName(),
											sectorScripList);
								}

								// Keyed by getKey; a later scrip with the same key replaces the
								// earlier one.
								Logs.allScripBean.put(scripObj.getKey(),
										scripObj);
							}

							// Every REG scrip is also listed under the ODL market
							if (market.equalsIgnoreCase("REG")) {
								ScripBean ODLObj = new ScripBean();
								ODLObj.setMarket("ODL");
								ODLObj.setScrip(symbol);
								ODLObj.setScripName(symbolName);
								ODLObj.setSectorName(sectorName);

								databaseHandler.saveAllScripData("ODL", symbol,
										symbolName, sectorName);

								Logs.scripListAll.add(ODLObj);
								Logs.allScrip.add(ODLObj.getScrip());
								Logs.allScripAndMarket.add(ODLObj.getScrip()
										+ ":" + ODLObj.getMarket());

								if (Logs.marketScrip.containsKey(ODLObj
										.getMarket())) {
									Logs.marketScrip.get(ODLObj.getMarket())
											.add(ODLObj);
								} else {

									ArrayList<ScripBean> marketScripList = new ArrayList<ScripBean>();
									marketScripList.add(ODLObj);
									Logs.marketScrip.put(ODLObj.getMarket(),
											marketScripList);
								}

								if (Logs.sectorScrip.containsKey(ODLObj
										.getSectorName())) {
									Logs.sectorScrip.get(
											ODLObj.getSectorName()).add(ODLObj);
								} else {
									ArrayList<ScripBean> sectorScripList = new ArrayList<ScripBean>();
									sectorScripList.add(ODLObj);
									Logs.sectorScrip.put(ODLObj.getSectorName(),
											sectorScripList);
								}

								Logs.allScripBean.put(ODLObj.getKey(), ODLObj);
							}

						}

						SimpleDateFormat currentDate = new SimpleDateFormat(
								"dd/MM/yyyy");
						Date todayDate = new Date();
						String thisDate = currentDate.format(todayDate);
						// Stores today's date so a later login on the same day reads scrips from
						// the local table.
						databaseHandler.updateTableLoadDateScrip(thisDate);

					}
				}

			} catch (JSONException e) {
				Utilities.handleException(e);
			} catch (Exception e) {
				Utilities.handleException(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if (pDialog.isShowing())
				pDialog.dismiss();

			// Runs whether or not parsing succeeded, since exceptions in doInBackground are only
			// logged.
			loadMainTabActivity();

		}
	}

	/**
	 * Turns error tokens into user messages and shows any other text verbatim. The exact tokens
	 * are checked before contains("Exception"). That check is case-sensitive and catches
	 * LoginValidation's "Exception" or any other text containing the word.
	 */
	private void showDialog(String result) {
		dismissProgressDialog();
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

	/**
	 * Setting pDialog to null forces the next step to create its own spinner instead of reusing
	 * this one.
	 */
	private void dismissProgressDialog() {
		if (pDialog != null) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			pDialog = null;
		}
	}

	/**
	 * Records the login time and reuses the spinner left from LoginValidation for "Loading
	 * accounts...". It then requests GetAccountPlain with account set to "android". Any exception,
	 * including a null pDialog or utilities, ends in the "Error in loading accounts!" dialog.
	 */
	private void setDateTime() {

		Utilities.setLoginDateTime();

		try {

			if (pDialog.isShowing())
				pDialog.dismiss();

			pDialog.setMessage("Loading accounts...");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();

			String acc = URLEncoder.encode("android", "UTF-8");

			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID),
					"UTF-8");

			HttpCall client = new HttpCall(getApplicationContext(),
					new AccountLoadResultProcess());

			client.execute(new String[] { AppConfig.serverURL
					+ "GetAccountPlain?userid=" + Logs.UserNameEncrypt
					+ "&SESSION_ID=" + Logs.SessionID + "&account=" + acc
					+ "&GUID=" + guidEnc });

		} catch (Exception e) {
			Utilities.handleException(e);
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog.setMessage("Error in loading accounts!");
			dialog.show();
		}
	}

	// Moves focus to the next enabled password field once a character is typed
	private void addKeyListener() {
		// Keys "1".."12" are rebuilt from i, so the loop relies on indexPassword holding exactly
		// those keys.
		for (int i = 1; i <= indexPassword.size(); i++) {
			String in = i + "";
			final NxGEditText txt = indexPassword.get(in);
			final int pos = i;

			txt.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Once a field holds at least one character, focus jumps ahead. Example: with
					// positions 2, 5, 7 and 11, typing in 5 moves to 7, and typing in 11 finds no
					// later enabled field and focuses the login button.
					if (txt.getText().toString().trim().length() >= 1) {
						String nextPos = getNextPosition(pos);
						if (nextPos != "-1") {
							indexPassword.get(nextPos).requestFocus();
						} else if (nextPos == "-1") {
							btnLogin.requestFocus();
						}
					}
				}
			});
		}
	}

	/**
	 * Scans the positions after index and returns the key of the first enabled field, or "-1" if
	 * there is none. Index 12 skips the loop and returns "-1".
	 */
	private String getNextPosition(int index) {
		String ret = "-1";

		for (int i = index + 1; i <= indexPassword.size(); i++) {
			String in = i + "";
			NxGEditText edit = indexPassword.get(in);
			if (edit.isEnabled()) {
				ret = in;
				break;
			}
		}
		return ret;

	}

}
