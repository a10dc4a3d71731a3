/*
 * Lets a signed-in user change their password. The OK click copies the three fields into strings,
 * and validate checks them locally. If they pass, a ProcessRequest task encrypts them and sends a
 * ChangePassword request through HttpCall. The server's text reply comes back in
 * ChangePasswordResultProcess, which dismisses the progress dialog. It then either shows a
 * connection-error dialog or hands the reply to responseHandler, which picks a message and
 * possibly the next screen from Logs.Identifier and the launch tag. The password strings, pDialog
 * and the shared dialog are fields that the click handler, the task and the callbacks all share.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Component.HttpCall;
import com.rensatra.eclear.Component.MainTabActivity;
import com.rensatra.eclear.Component.NxGEditText;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.CallReturn;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class ChangePassword extends Activity{
	
	/**
	 * validate resets these fields with setDefault and marks the failing one with setError.
	 */
	private NxGEditText currentPwd, newPwd, cNewPwd;
	private Button btnOk;
	private TextView display;
	/**
	 * These are copied on each OK click, with the new and confirm values trimmed and the current
	 * one not. validate, the background request and responseHandler read them, and on success
	 * new_PWD becomes Logs.Password.
	 */
	private String curr_PWD, new_PWD, c_new_PWD;
	private static Utilities utilities = new Utilities();
	private AlertDialog dialog;
	private ProgressDialog pDialog;
	private boolean check;
	private Toast toast;
	private TextView toastText;
	/**
	 * Read from the "Tag" extra; it also decides in responseHandler whether the plain success
	 * dialog is shown.
	 */
	int tag;
	/**
	 * Sent as the changeType query parameter; it becomes "must" when the screen is opened with Tag
	 * 2.
	 */
	private String change_type = "normal";

	/**
	 * This method check any lowerCase, upperCase and numeric digit 
	 * @param pass provides password string
	 * */
	public boolean isLegalPassword(String pass) {
		
		// String.matches must match the whole string, so each pattern is wrapped in .* on both
		// sides. For example, "abcdefg1" fails this first test, while "Abcdefg1" passes all three.
		// Length is checked in validate, not here.
		if (!pass.matches(".*[A-Z].*")) {
		
			return false;
		} 
		else if (!pass.matches(".*[a-z].*")) {
			
			return false;
		
		} 
		else if (!pass.matches(".*\\d.*")) {
			
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		// Falls back to 1 when the extra is absent.
		tag = i.getIntExtra("Tag", 1);
		
		if(tag == 1){
			
			change_type = "normal";
			
			setContentView(R.layout.activity_change_password_back_btn);
		}
		else if(tag == 2 ){
			
			change_type = "must";
			setContentView(R.layout.activity_change_password);
		}

		/*** Android Strict Mode Thread Policy for access internet ***/
		if (Build.VERSION.SDK_INT > 9) {
		    
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    
			StrictMode.setThreadPolicy(policy);
		}

		currentPwd = (NxGEditText) findViewById(R.id.currentpwd);
		newPwd = (NxGEditText) findViewById(R.id.newpwd);
		cNewPwd = (NxGEditText) findViewById(R.id.cnewped);
		btnOk = (Button) findViewById(R.id.btnOk);
		display = (TextView) findViewById(R.id.display);
		
		TextView hint = (TextView) findViewById(R.id.hint);
		hint.setText("Note: New Password must contain eight to twelve small, CAPITAL and alpha numeric characters.");
		
		TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
		txtVersion.setText(AppConfig.ClientVersion);
		
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// The fields are read into strings before validate runs, because validate and the
				// background task both use these copies.
				curr_PWD = currentPwd.getText().toString();
				new_PWD = newPwd.getText().toString().trim();
				c_new_PWD = cNewPwd.getText().toString().trim();
				
				check = validate();
				
				if (check) {
					
					// Runs asynchronously; the result arrives later through
					// ChangePasswordResultProcess, not here.
					new ProcessRequest().execute();
				} 
			}
		});
		
		/*** Toast shown when the session gets expired ***/
		final LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_warning,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		toastText = (TextView) layout.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");

		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}

				});
		// This field dialog starts with an empty message; showDialog and the timeout branch of
		// ChangePasswordResultProcess set its text before showing it.
		dialog = builder.create();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Points the shared static context at this activity each time it returns to the
		// foreground.
		PingPongCallResultProcess.context = this;
	}
	
	/**
	 * This method works when user presses the arrow back button
	 * */
	public void changePasswordBack(View view) {
		
		finish();
	}
	
	/**
	 * This method handles and decides response based on request
	 * @param resp provides the response come from server
	 * */
	public void responseHandler(String resp) {

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		dbuilder.setMessage(
				"")
				.setTitle("Message").setIcon(R.drawable.message);
		dbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}
		});
		// This local dialog hides the field of the same name inside this method and is used for
		// every error reply.
		final AlertDialog dialog = dbuilder.create();
		
		
		final AlertDialog.Builder dbuilder2 = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		dbuilder2.setMessage(
				"").setTitle(
				"Message").setIcon(R.drawable.message);
		dbuilder2.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						Intent i = new Intent(ChangePassword.this, ChangePIN.class);
						i.putExtra("Tag", 2);
						startActivity(i);
						 
						 ChangePassword.this.finish();
					}
				});
		// dialog2's OK opens ChangePIN with Tag 2 and closes this screen.
		final AlertDialog dialog2 = dbuilder2.create();
		
		final AlertDialog.Builder dbuilder3 = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		dbuilder3.setMessage(
				"").setTitle(
				"Message").setIcon(R.drawable.message);
		dbuilder3.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						Intent mainTabActivity = new Intent(ChangePassword.this, MainTabActivity.class);
						
						startActivity(mainTabActivity);
						
						ChangePassword.this.finish();
					}
				});
		// dialog3's OK opens MainTabActivity and closes this screen.
		final AlertDialog dialog3 = dbuilder3.create();
		
		final AlertDialog.Builder dbuilder4 = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dbuilder4.setMessage(
				"").setTitle(
				"Message").setIcon(R.drawable.message);
		dbuilder4.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				});
		// dialog4 only dismisses itself, so the user stays on this screen.
		final AlertDialog dialog4 = dbuilder4.create();
		
		// Replies are matched by substring, and the first branch that matches wins.
		if(resp.contains("Password changed successfully")){
			
			// Stored before any dialog is chosen, so it is updated on every success whatever the
			// Identifier is.
			Logs.Password = new_PWD;
			
			if(Logs.Identifier == 10 || Logs.Identifier == 12){
				
				dialog2.setMessage("Password Changed Successfully!");
				dialog2.show();
			}
			else if(Logs.Identifier == 3 || Logs.Identifier == 4 || Logs.Identifier == 11){

				dialog3.setMessage("Password Changed Successfully!");
				dialog3.show();
			}
			else{
				
				// With tag 2 and an Identifier outside 3, 4, 10, 11 and 12, a success shows no
				// dialog.
				if(tag == 1){
					
					dialog4.setMessage("Password Changed Successfully!");
					dialog4.show();
				}
			}
		}
		else if(resp.contains("Invalid old password")){
			
			dialog.setMessage("Invalid Old Password!");
			dialog.show();
		}
		else if(resp.contains("User not exist")){
			
			dialog.setMessage("User not Exist!");
			dialog.show();
		}
		else if(resp.contains("You cannot change password more than once in 24 hours")){
			
			dialog.setMessage("You cannot change password more than once in 24 hours!");
			dialog.show();
		}
		else if(resp.contains("New password must not match previous six passwords")){
			
			dialog.setMessage("New password must not match previous six passwords!");
			dialog.show();
		}
		else{
			
			// Any reply not recognised above, including an empty one, gets this timeout message.
			dialog.setMessage("Request time out. Please check your Internet Connection and Try again later!");
			dialog.show();
		}
	}

	/**
	 * This method checking that, EditText fields are empty
	 * @param editText provides the EditText where user enters data
	 * @return True if EditText field is empty
	 * */
	public boolean isEditTextEmpty(EditText editText) {

		String text = editText.getText().toString();
		
		// A field holding only spaces counts as empty.
		return (text.trim().length() == 0) ? true : false;
	}

	/**
	 * This method check is everything ok and return a boolean value
	 * @return boolean True if everything is ok
	 * */
	public boolean validate() {

		// Clears earlier error marks first, so only the field that fails now is flagged.
		currentPwd.setDefault();
		newPwd.setDefault();
		cNewPwd.setDefault();
        
		// This check runs first. With all three fields empty both strings are "" and equal, so
		// this message appears instead of an empty-field one. Because only new_PWD is trimmed, "
		// Abcdef12" and "Abcdef12" count as different.
		if(curr_PWD.equals(new_PWD)){
			
			display.setText("Please enter different new password!");
			newPwd.setError();
			newPwd.requestFocus();
			
			return false;
		}
		else if (isEditTextEmpty(currentPwd) || curr_PWD.length() < 8 || curr_PWD.length() > 12) {

			display.setText("Please enter correct current password!");
			currentPwd.setError();
			currentPwd.requestFocus();

			return false;

		} else if (isEditTextEmpty(newPwd) || !isLegalPassword(new_PWD) || (new_PWD.length() < 8) || (new_PWD.length() > 12)) {

			display.setText("Please enter correct new password!");
			newPwd.setError();
			newPwd.requestFocus();

			return false;

		} 
		else if (isEditTextEmpty(cNewPwd) || !isLegalPassword(c_new_PWD) || (c_new_PWD.length() < 8) || (c_new_PWD.length() > 12) || !(c_new_PWD.equals(new_PWD))) {

			display.setText("Please enter correct confirm password!");
			cNewPwd.setError();
			cNewPwd.requestFocus();

			return false;

		}
		else {

			display.setText("");

			return true;
		}

	}
	
	/**
	 * This method will manage and handles the press key event of the back button
	 * */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// A first back press goes to the empty onBackPressed, and then the super result is
		// returned.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Leave this method empty to restrict the action on back press
	 * */
	@Override
	public void onBackPressed() {

	}
	
	/**
	 * This method logout automatically when session is expired
	 * */
	private void logout() {
		
		// Shows the toast, sends the server logout asynchronously, then opens the login screen and
		// closes this one.
		toastText.setText("Your Session has been expired.");
		toast.show();
		
		logoutFromServer();
		
		final Intent i = new Intent(ChangePassword.this, LoginActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * This method perform logout task from server
	 * */
	private void logoutFromServer(){
		
		HttpCall client = new HttpCall(ChangePassword.this, new LogoutCallResultProcess());
		
		try {
			
			Date date = Calendar.getInstance().getTime();
			// Date.toString text is URL-encoded so its spaces and colons survive in the query
			// string.
			String strDate = URLEncoder.encode(date.toString(), "UTF-8");
			
			String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
			
			// The user id and session id are inserted as stored; only the date and GUID are
			// encoded here.
			String call = AppConfig.serverURL + "LogOut?date="+ strDate +"&userid="+ Logs.UserNameEncrypt +"&SESSION_ID="+ Logs.SessionID 
					+"&GUID="+ guidEnc;
			
			client.execute(new String[] { call });
		} 
		catch (Exception e) {
			
			Utilities.handleException(e);
		}
	}
	
	/**
	 * This method perform to show dialog
	 * @param result provides the result to display in dialog after converting into string
	 * */
	private void showDialog(String result) {

		if (dialog != null) {

			dialog.dismiss();
		}
		// Exact names are compared first, then any result containing "Exception". For example,
		// "SocketException" gets the generic message, and any other text is shown as-is.
		if (result.equalsIgnoreCase("NoInterNet")) {

			dialog.setMessage("You are not connected to Internet !");

		} else if (result.equalsIgnoreCase("ClientProtocolException")) {

			dialog.setMessage("Some error occurred. Please re-login the App !");

		} else if (result.equalsIgnoreCase("IOException")) {

			dialog.setMessage("Server is not responding. Please refresh or try again later !");

		} 
		else if(result.contains("Exception")){
			
			dialog.setMessage("Some exception occurred. Please refresh or try again later !");
		}
		else if(result.equalsIgnoreCase("ENDUP")){
			
			dialog.setMessage("You are disconnected from server. Please re-login the App !");
		}
		else {

			dialog.setMessage(result);
		}
		
		dialog.show();
	}
	
	/***************** ProcessRequest class starts from here *******************/
	private class ProcessRequest extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			if(pDialog != null){
				
				pDialog = null;
			}
			// A fresh non-cancelable dialog is made on each run; it stays up until the result
			// callback or the exception path dismisses it.
			pDialog = new ProgressDialog(ChangePassword.this);
			pDialog.setCancelable(false);
			pDialog.setMessage("Please Wait!");
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			Thread.currentThread().setName("Change password");
			
			try {
				
				// Each value is encrypted and then URL-encoded so its characters are carried
				// intact in the query string.
				String pass = URLEncoder.encode(utilities.Encrypt(curr_PWD), "UTF-8");
				String new_pass = URLEncoder.encode(utilities.Encrypt(new_PWD), "UTF-8");
				String guidEnc = URLEncoder.encode(utilities.Encrypt(Logs.GUID), "UTF-8");
				
				// The reply is handled by ChangePasswordResultProcess, which is why onPostExecute
				// adds nothing.
				HttpCall call = new HttpCall(ChangePassword.this.getApplicationContext(), new ChangePasswordResultProcess());
				
				call.execute(new String[] {
						AppConfig.serverURL + "ChangePassword?userid=" + Logs.UserNameEncrypt 
						+ "&currentpass="+ pass +"&changepass="+ new_pass +"&SESSION_ID="+ Logs.SessionID 
						+"&GUID="+ guidEnc +"&changeType="+ change_type});

			} catch (final Exception e) {

				// Dialog and view updates must run on the UI thread, so the exception message is
				// posted there.
				runOnUiThread(new Runnable() {
					public void run() {
						pDialog.dismiss();
						display.setText(e.getMessage());
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
		}
	}
	/***************** ProcessRequest class ends here ********************/
	
	/**
	 *************************** ChangePasswordResultProcess class starts from here *****************************
	*/
	private class ChangePasswordResultProcess implements CallReturn {
	
		/*
		 * Dismisses the progress dialog, shows an error dialog for connection
		 * failures and otherwise passes the server response to responseHandler
		 * for the known identifiers.
		 */
		@Override
		public String onCallCompleted(String result) {
			
			// The isShowing guard avoids dismissing a dialog that is already gone.
			if(pDialog.isShowing()){
				
				pDialog.dismiss();
			}
			// Here "Exception" must match exactly, unlike in showDialog; other exception texts
			// fall through to the Identifier check.
			if (result.equalsIgnoreCase("NoInterNet")
					|| result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				
				showDialog(result);

			} 
			else if (Logs.Identifier == 0 || Logs.Identifier == 3
				  || Logs.Identifier == 4 || Logs.Identifier == 10
				  || Logs.Identifier == 11 || Logs.Identifier == 12 
				  || Logs.Identifier == 14) {

				responseHandler(result);

			} 
			else {
				
				dialog.setMessage("Request time out. Try again later!");
				dialog.show();
			}

			return null;
		}
	}
	/**************** ChangePasswordResultProcess class ends here ******************/
	
	/**
	 ************* LogoutCallResultProcess class starts from here *****************
	 * */

	private class LogoutCallResultProcess implements CallReturn {

		/**
		 * Called when the logout request completes; stores the user's
		 * subscribed scrips in the local database
		 */
		@Override
		public String onCallCompleted(String result) {
			
			try {
				
				final DatabaseHandler db = new DatabaseHandler(getApplicationContext());
				
				// Saves the list's toString under the plain user name, or an empty string when the
				// list is empty.
				if(Logs.userSubscribeList.size() > 0){
					
					db.scripHandler(Logs.UserNameNormal, Logs.userSubscribeList.toString());
				}
				else{
					
					db.scripHandler(Logs.UserNameNormal, "");
				}
			}
			catch (Exception e) {
				
				Utilities.handleException(e);
			}
			
			return null;
		}
	}
	/**
	 * ************* LogoutCallResultProcess class ends here ****************
	 * */
}
