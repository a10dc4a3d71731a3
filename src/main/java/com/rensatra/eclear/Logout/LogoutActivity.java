package com.rensatra.eclear.Logout;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.R;

/**
 * Logout tab. It holds fragment_place, where LogoutFragmentOne asks for confirmation and, once
 * the server call returns, adds LogoutFragmentTwo on top with the session summary.
 */
public class LogoutActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logout);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fragment_place, new LogoutFragmentOne(), "LogoutFragmentOne");
		ft.commit();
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
	 * Empty, as on the other tabs: the summary is left with its OK button.
	 */
	@Override
	public void onBackPressed() {
	}
}
