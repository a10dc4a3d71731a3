package com.rensatra.eclear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.Logs;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import broker.Server;

/**
 * Starts the stand-in server on a loopback port for each test and points the app at it; helpers
 * drive the app's own screens against it.
 */
public abstract class StandInTestBase {

	/** Lets the real TabActivity.getTabHost() run, so MainTabActivity builds its own tabs. */
	@Implements(TabActivity.class)
	public static class RealTabActivityShadow extends ShadowActivity {
	}

	protected Server server;

	@Before
	public void startServer() throws Exception {
		server = Server.start(0, Paths.get("stubs/data"));
		System.setProperty("eclear.baseURL", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("eclear.baseURL");
	}

	/** Runs the main looper while background calls answer, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the login screen and waits until it has asked for four password characters. */
	protected LoginActivity openLogin() {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
		return login;
	}

	/** Types the user name and the asked characters of the password, then logs in. */
	protected void enterLogin(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.txtUserName)).setText(user);
		for (String position : Logs.PasswordPositionArray) {
			int index = Integer.parseInt(position);
			EditText box = (EditText) login.findViewById(login.getResources().getIdentifier("txtPassword" + index, "id", login.getPackageName()));
			box.setText(String.valueOf(password.charAt(index - 1)));
		}
		login.findViewById(R.id.btnLogin).performClick();
	}

	/**
	 * Logs in through the login screen and waits until it opens the main tabs, so Logs holds the
	 * session, accounts and scrips as the app leaves them.
	 */
	protected void loginAs(String user, String password) {
		LoginActivity login = openLogin();
		enterLogin(login, user, password);
		assertTrue(nextStarted(login).getComponent().getClassName().endsWith("MainTabActivity"));
	}

	/** Waits for the activity to start another one and returns its intent. */
	protected static Intent nextStarted(Activity activity) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
