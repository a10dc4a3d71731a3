package com.rensatra.eclear.Watches;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.R;

/**
 * Watches tab: a menu that opens the top movers list and the ETF INAV list.
 */
public class TopMoverActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_mover);

		Button btnVolumeLeaders = (Button) findViewById(R.id.btnVolumeLeaders);
		Button btnINAV = (Button) findViewById(R.id.btnINAV);

		// The mover name is shown as the list's title; with its spaces removed it is the type
		// asked of the server ("VolumeLeaders").
		btnVolumeLeaders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TopMoverActivity.this, Top_Mover_Watch_Activity.class);
				i.putExtra("moverName", "Volume Leaders");
				startActivity(i);
			}
		});

		btnINAV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TopMoverActivity.this, ETFindicesActivity.class);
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Empty, as on the other tabs, so the back key does not leave the tabs.
	 */
	@Override
	public void onBackPressed() {
	}
}
