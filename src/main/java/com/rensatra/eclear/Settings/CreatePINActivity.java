/*
 * Shows a screen explaining the 4-digit order PIN and the steps to get one. Its button opens
 * GetPassCodeActivity with the "id" extra set to "CreatePIN" and closes this screen. The texts and
 * click listeners are attached in onStart, after onCreate has looked up the views. The hardware
 * back key is absorbed by an empty onBackPressed.
 */
package com.rensatra.eclear.Settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.R;

public class CreatePINActivity extends Activity {
	
	ImageButton btnBack;
	Button getPassCode;
	TextView contentText, instructionsText;
	int intentNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_create_pin);
	
		btnBack = (ImageButton) findViewById(R.id.createPinBack);
		getPassCode = (Button) findViewById(R.id.getPassCode);
		contentText = (TextView) findViewById(R.id.createPinContent);
		instructionsText = (TextView) findViewById(R.id.createPinContent0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Points the shared static context at this activity each time it comes to the foreground.
		PingPongCallResultProcess.context = this;
	}
	
	/*
	 * This method works when user click on back button in top of the page.
	 * **/
	public void createPinBackBtn(View view) {

		// Opens SettingsActivity as a new screen and then closes this one.
		Intent i = new Intent(CreatePINActivity.this, SettingsActivity.class);
		startActivity(i);

		finish();
	}

	@Override
	protected void onStart() {
		// Because this runs in onStart, the listeners and texts are applied again each time the
		// screen becomes visible.
		super.onStart();
			
		// Close this screen
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
						
				finish();
			}
		});
		
		/*** Dynamic Text ***/
		String createPinContent = "It is a 4-digit numeric secret code used "
				+ "as an extra security to place orders through this App.";
		contentText.setText(createPinContent);
		
		
		// Dynamic text
		String createPinContent0 = Html.fromHtml("&#8226") + " Use 'Get Pass Code' button below." + "\n"
				+ Html.fromHtml("&#8226") + " Input correct password, email address and mobile number." +"\n"
				+ Html.fromHtml("&#8226") + " Press the button 'Get Pass Code'." +"\n"
				+ Html.fromHtml("&#8226") + " 12-digit numeric Pass Code will be send via SMS or email." +"\n"
				+ Html.fromHtml("&#8226") + " This Pass Code will be valid for 30 minutes." +"\n"
				+ Html.fromHtml("&#8226") + " Within this time, go to 'Get PIN' section." +"\n"
				+ Html.fromHtml("&#8226") + " Use this Pass Code to create your desired 4-digit numeric PIN.";
		// Each line starts with the character Html.fromHtml makes from the numeric entity. Joining
		// it to plain strings turns the result into plain text.
		instructionsText.setText(createPinContent0);
		
		// Way to activity
		getPassCode.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View arg0) {
							
				Intent getCode = new Intent(CreatePINActivity.this, GetPassCodeActivity.class);
				getCode.putExtra("id", "CreatePIN");
				startActivity(getCode);
				
				// Closing here means going back from the pass code screen does not return to this
				// one.
				finish();
			}
		});
		
		
	}
	/*
	 * This method will manage and handles the press key event of the back button
	 * */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// A first back press only reaches the empty onBackPressed below.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			onBackPressed();

		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * Leave this method empty to restrict the action on back press
	 * */
	@Override
	public void onBackPressed() {

	}

}
