package com.rensatra.eclear.Settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.R;

/**
 * Settings menu, opened from Home's settings button and from the back handler of Create PIN. Each
 * entry opens its screen on top of this one and this menu stays, so closing that screen comes
 * back here.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Button btnPreferredAccount = (Button) findViewById(R.id.btnPreferredAccount);
		Button btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
		Button btnChangePIN = (Button) findViewById(R.id.btnChangePIN);
		Button btnCreatePIN = (Button) findViewById(R.id.btnCreatePIN);

		btnPreferredAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, SetPreferredAccountActivity.class);
				startActivity(i);
			}
		});

		// Tag 1 is the change the user asks for: the layout with a back button (and, for the
		// password, changeType "normal"). Tag 2 is the forced change started from login.
		btnChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, ChangePassword.class);
				i.putExtra("Tag", 1);
				startActivity(i);
			}
		});

		btnChangePIN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, ChangePIN.class);
				i.putExtra("Tag", 1);
				startActivity(i);
			}
		});

		btnCreatePIN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, CreatePINActivity.class);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared static context at this screen while it is in front.
		PingPongCallResultProcess.context = this;
	}
}
