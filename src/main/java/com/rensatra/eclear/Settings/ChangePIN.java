/*
 * Runs the change-PIN screen: the user enters the current password, old PIN, new PIN and
 * confirmation, the fields are checked locally, and then a ProcessRequest task encrypts and
 * URL-encodes each value and sends a ChangePin query URL through HttpCall. The reply reaches
 * ChangePINReturnProcess, which either shows a time-out message or passes the text to
 * responseHandler, which maps it to a dialog. The click listener copies the entered text into
 * shared String fields before validate and the background task read them. The "Tag" extra picks
 * both the layout and which success dialog closes the screen.
 */
package com.rensatra.eclear.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Component.MainTabActivity;
import com.rensatra.eclear.Component.NxGEditText;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.net.URLEncoder;

public class ChangePIN extends Activity {

	// ProgressDialog
	ProgressDialog pDialog;
	private static Utilities utilities = new Utilities();
	String password, curr_PIN, new_PIN, c_new_PIN;

	NxGEditText txtPassword, currentPin, newPin, cNewPin;
	Button btnOkpin;
	TextView comment;
	AlertDialog dialog, dialog_success, dialog1;
	int tag;
	boolean check;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 1, which picks the layout with a back button; 2 picks the plain layout, and
		// any other value sets no layout here.
		tag = getIntent().getIntExtra("Tag", 1);

		if (tag == 1) {
			setContentView(R.layout.activity_change_pin_back_btn);
		}

		else if (tag == 2) {
			setContentView(R.layout.activity_change_pin);
		}

		// permitAll lifts every StrictMode thread check, including the network-on-main-thread
		// check, for the calling UI thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		txtPassword = (NxGEditText) findViewById(R.id.pwd);
		currentPin = (NxGEditText) findViewById(R.id.currentpin);
		newPin = (NxGEditText) findViewById(R.id.newpin);
		cNewPin = (NxGEditText) findViewById(R.id.cnewpin);
		btnOkpin = (Button) findViewById(R.id.btnOkpin);
		comment = (TextView) findViewById(R.id.comment);

		TextView hintpin = (TextView) findViewById(R.id.hintpin);
		hintpin.setText("PIN must be four digits long.");
		((TextView) findViewById(R.id.txtVersion))
				.setText(AppConfig.ClientVersion);

		// Set Alert Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();
			}

		});

		// General dialog for errors and time-outs; its Ok button only dismisses it.
		dialog = builder.create();

		// Set Alert Dialog
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder1.setMessage("").setTitle("Message")
				.setIcon(R.drawable.message);
		
		builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();
				Intent mainIntent = new Intent(ChangePIN.this,
						MainTabActivity.class);
				startActivity(mainIntent);

				finish();

			}

		});

		// Used only when tag is 2: its Ok button opens MainTabActivity and finishes this activity.
		dialog_success = builder1.create();

		// Set Alert Dialog
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this,
						AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				builder2.setMessage("").setTitle("Message")
						.setIcon(R.drawable.message);
				builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
					}

				});

				// Built like dialog but kept separate for success when tag is not 2, so closing it
				// leaves the user on this screen.
				dialog1= builder2.create();


		btnOkpin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				password = txtPassword.getText().toString().trim();
				// Unlike the other fields this value is not trimmed, so validate counts
				// surrounding spaces: " 1234" has length 5 and is rejected.
				curr_PIN = currentPin.getText().toString();
				new_PIN = newPin.getText().toString().trim();
				c_new_PIN = cNewPin.getText().toString().trim();

				// Must follow the copies above, since validate reads the String fields rather than
				// the views.
				check = validate();

				if (check) {

					new ProcessRequest().execute();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so the static context points at this activity while it is in
		// front.
		PingPongCallResultProcess.context = this;
	}

	public void changePinBack(View view) {
		finish();
	}

	/**
	 * Trimming makes input of only spaces count as empty.
	 */
	public boolean isEditTextEmpty(NxGEditText editText) {
		String str = editText.getText().toString().trim();

		if (str.length() == 0)
			return true;
		else
			return false;
	}

	/**
	 * Clears every field's error state and the message first, then checks the fields in screen
	 * order and stops at the first failure, marking and focusing that field. Only length is
	 * checked for the PINs, and whether new and confirm match is left to the server, whose reply
	 * responseHandler maps.
	 */
	public boolean validate() {

		txtPassword.setDefault();
		currentPin.setDefault();
		newPin.setDefault();
		cNewPin.setDefault();

		comment.setText("");

		// The password must be alphanumeric and 8 to 12 characters long, so "abc12345" (8) passes
		// the length test and "abc1234" (7) fails.
		if ((isEditTextEmpty(txtPassword)) || !Utilities.alphaNumeric(password)
				|| password.length() < 8 || password.length() > 12) {

			comment.setText("Please enter correct current Password!");

			txtPassword.setError();
			txtPassword.requestFocus();

			return false;
		}

		else if ((isEditTextEmpty(currentPin)) || (curr_PIN.length() < 4)
				| (curr_PIN.length() > 4)) {
			comment.setText("Please enter correct old PIN!");

			currentPin.setError();
			currentPin.requestFocus();

			return false;
		}

		else if ((isEditTextEmpty(newPin)) || (new_PIN.length() < 4)
				| (new_PIN.length() > 4)) {
			comment.setText("Please enter correct New PIN!");

			newPin.setError();
			newPin.requestFocus();

			return false;
		}

		else if ((isEditTextEmpty(cNewPin)) | (c_new_PIN.length() < 4)
				| (c_new_PIN.length() > 4)) {
			comment.setText("Please enter correct Confirm PIN!");

			cNewPin.setError();
			cNewPin.requestFocus();

			return false;
		}

		else {
			comment.setText("");

		}

		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// onBackPressed is overridden empty below, so this call closes nothing; changePinBack,
		// which takes a View as click handlers do, finishes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onBackPressed() {
	}

	/**
	 * Matches the reply by substring, and the first match wins. "Pin changed successfully !" also
	 * contains "success", but it is caught earlier with the same result. Any reply that matches
	 * nothing is reported as a time-out.
	 */
	public void responseHandler(String resp) {

		if (resp.contains("Invalid old PIN")) {

			dialog.setMessage("Invalid Old PIN!");
			dialog.show();
		}

		else if (resp.contains("New PIN should be different form old PIN")) {

			dialog.setMessage("New PIN should be different form old PIN!");
			dialog.show();

		}

		else if (resp.contains("New PIN and confirm PIN should be same")) {

			dialog.setMessage("New PIN and confirm PIN should be same!");
			dialog.show();
		}
		
		else if (resp.contains("Pin changed successfully !")) {

			if (tag == 2) {

				dialog_success.setMessage("PIN Changed Successfully!");
				dialog_success.show();

			}

			else {

				dialog1.setMessage("PIN Changed Successfully!");
				dialog1.show();

			}

		} else if (resp
				.contains("Error in changing password. Please contact Administrator.")) {

			dialog.setMessage("Error in changing PIN. Please contact Administrator!");
			dialog.show();

		}
		
		else if (resp.contains("Invalid/Wrong Password")) {

			dialog.setMessage("Invalid/Wrong Password!");
			dialog.show();

		}
		
		else if (resp.contains("Error in changing pin")) {

			dialog.setMessage("Error in changing PIN. Please contact Administrator!");
			dialog.show();

		}

		else if (resp.contains("success"))

		{

			if (tag == 2) {

				dialog_success.setMessage("PIN Changed Successfully!");
				dialog_success.show();

			}

			else {

				dialog1.setMessage("PIN Changed Successfully!");
				dialog1.show();

			}

		} else {
			dialog.setMessage("Request time out. Please check your Internet Connection and Try again later!");
			dialog.show();
		}
	}

	public class ProcessRequest extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// This only drops the old reference; it does not dismiss an old dialog.
			if (pDialog != null) {
				pDialog = null;
			}

			pDialog = new ProgressDialog(ChangePIN.this);
			// Not cancelable, so the user cannot touch the form while the request is being set up.
			pDialog.setCancelable(false);
			pDialog.setMessage("Please Wait!");
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				Thread.currentThread().setName("Change PIN ");

				// Each value is encrypted with Utilities.Encrypt and then URL-encoded as UTF-8, so
				// any reserved characters in the encrypted text survive in the query string.
				String pass = URLEncoder.encode(
						utilities.Encrypt(password), "UTF-8");
				String old_pin = URLEncoder.encode(
						utilities.Encrypt(curr_PIN), "UTF-8");
				String new_pin = URLEncoder.encode(
						utilities.Encrypt(new_PIN), "UTF-8");	
				String c_new_pin = URLEncoder.encode(
						utilities.Encrypt(c_new_PIN), "UTF-8");
				String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
				
				// The application context is passed along with ChangePINReturnProcess, whose
				// onCallCompleted receives the server's reply text.
				HttpCall request = new HttpCall(ChangePIN.this.getApplicationContext(),new ChangePINReturnProcess());
				
				//call the request
				request.execute(AppConfig.serverURL
						+ "ChangePin?userid=" + Logs.UserNameEncrypt + "&password="
						+ pass + "&oldpin=" + old_pin + "&SESSION_ID=" + Logs.SessionID + "&newpin="
						+ new_pin + "&confirmpin=" + c_new_pin + "&GUID=" + guidEnc ); 

			}
			catch (final Exception e) {

				// doInBackground runs off the UI thread, so the exception message is posted back
				// to the UI thread before it touches the comment view.
				runOnUiThread(new Runnable() {
					public void run() {
						comment.setText(e.getMessage());
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs once doInBackground returns, right after request.execute has been called.
			if (pDialog.isShowing()) {
				
				pDialog.dismiss();
			}
		}
		
	}
	private class ChangePINReturnProcess implements CallReturn {

		@Override
		public String onCallCompleted(String result) {
			// The reply is read only when Logs.Identifier is 0, 9, 10, 12 or 14; for any other
			// value the time-out message is shown and result is ignored.
			if(Logs.Identifier!=0 && Logs.Identifier!=9 && Logs.Identifier!=10 && Logs.Identifier!=12 && Logs.Identifier!=14){
				dialog.setMessage("Request time out. Try again later!");
				dialog.show();
			}
			else{
				responseHandler(result);
			}
			return null;
		}
		
	}
}
