package com.rensatra.eclear.Logout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TabHost;

import com.rensatra.eclear.Component.MainTabActivity;
import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTestBase.RealTabActivityShadow.class)
public class LogoutActivityTest extends StandInTestBase {

	/**
	 * Logs in, opens the main tabs and Home, makes Logout the current tab (which pauses Home) and
	 * opens its activity from the tab's intent.
	 */
	private LogoutActivity openLogoutTab() {
		loginAs("ahmed", "Summer2468");
		TabHost host = openMainTabs();
		// Home is paused, as switching tabs would pause it, before Logout becomes current.
		buildHome(host).pause();
		host.setCurrentTabByTag("Logout");
		return Robolectric.buildActivity(LogoutActivity.class, tabIntent(host, "Logout")).setup().get();
	}

	@Test
	public void yesEndsTheSessionAndShowsTheSummaryAndOkReturnsToLogin() {
		final LogoutActivity logout = openLogoutTab();
		String session = Logs.SessionID;
		logout.findViewById(R.id.btnYes).performClick();
		waitFor(() -> logout.findViewById(R.id.btnLogoutOk) != null);
		assertNull(server.session(session));
		assertEquals(View.INVISIBLE, MainTabActivity.mTabHost.getTabWidget().getVisibility());
		assertEquals("Thank you for using! ", text(logout, R.id.textLogout));
		// Times are HH:mm:ss. The pattern for label3 allows a session of under ten minutes.
		assertTrue(Logs.LoginTime.matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(Logs.LoginTime, text(logout, R.id.label1Value));
		assertTrue(text(logout, R.id.label2Value).matches("\\d\\d:\\d\\d:\\d\\d"));
		assertTrue(text(logout, R.id.label3Value), text(logout, R.id.label3Value).matches("00:0\\d:\\d\\d"));

		// The ping that Home posted before the logout falls due and sends nothing.
		int toasts = ShadowToast.shownToastCount();
		// Moves the clock past the longest ping interval so Home's queued ping falls due.
		idleFor(AppConfig.pingPongMaximumTimer);
		final boolean[] callsDone = new boolean[1];
		// AsyncTask.execute runs tasks one at a time in order, so this empty task finishes only
		// after any task queued before it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}

			@Override
			protected void onPostExecute(Void none) {
				callsDone[0] = true;
			}
		}.execute();
		waitFor(() -> callsDone[0]);
		assertNull(shadowOf(logout).getNextStartedActivity());
		// No new toast appeared, which shows the due ping did nothing visible.
		assertEquals(toasts, ShadowToast.shownToastCount());

		logout.findViewById(R.id.btnLogoutOk).performClick();
		Intent next = nextStarted(logout);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Masking checks that CLEAR_TOP is set without requiring the other flags to match.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(logout.isFinishing());
	}

	@Test
	public void noGoesBackToHomeAndKeepsTheSession() {
		LogoutActivity logout = openLogoutTab();
		logout.findViewById(R.id.btnNo).performClick();
		assertEquals("Home", MainTabActivity.mTabHost.getCurrentTabTag());
		assertNotNull(server.session(Logs.SessionID));
		assertNull(logout.findViewById(R.id.btnLogoutOk));
		assertFalse(logout.isFinishing());
	}
}
