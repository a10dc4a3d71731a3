package com.rensatra.eclear.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.rensatra.eclear.Component.MainTabActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.Settings.ChangePIN;
import com.rensatra.eclear.Settings.ChangePassword;
import com.rensatra.eclear.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Users the server asks to change their password or PIN at login. */
@RunWith(RobolectricTestRunner.class)
public class ForcedChangeTest extends StandInTestBase {

	/** Waits for a dialog with that message and presses its Ok. */
	private static void pressOk(String message) {
		// Waits for any message first, so a wrong text fails the equality assertion instead of
		// stalling the wait.
		waitFor(() -> !dialogMessage().isEmpty());
		assertEquals(message, dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the dialog to close, so a later pressOk does not read this same message.
		waitFor(() -> dialogMessage().isEmpty());
	}

	/** Logs in, presses Ok on the login screen's message and opens the screen it starts. */
	private <T extends Activity> T loginAndFollow(String user, String password, String message, Class<T> screen) {
		LoginActivity login = openLogin();
		enterLogin(login, user, password);
		pressOk(message);
		Intent next = nextStarted(login);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The default of 1 makes a missing extra fail; the forced-change path must pass Tag 2.
		assertEquals(2, next.getIntExtra("Tag", 1));
		// The started screen is built from the intent login sent, so it receives the same extras.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static void changePassword(ChangePassword screen, String current, String changed) {
		type(screen, R.id.currentpwd, current);
		type(screen, R.id.newpwd, changed);
		// The new password is typed in both the new and confirm boxes.
		type(screen, R.id.cnewped, changed);
		screen.findViewById(R.id.btnOk).performClick();
	}

	private static void changePin(ChangePIN screen, String password, String old, String pin, String confirm) {
		type(screen, R.id.pwd, password);
		type(screen, R.id.currentpin, old);
		type(screen, R.id.newpin, pin);
		type(screen, R.id.cnewpin, confirm);
		screen.findViewById(R.id.btnOkpin).performClick();
	}

	@Test
	public void mustChangePasswordChangesItAndOpensMainTabsThenTheNewOneLogsIn() {
		ChangePassword screen = loginAndFollow("bilal", "Spring9753",
				"Your password has been expired. Please change your password!", ChangePassword.class);
		changePassword(screen, "Spring9753", "Blossom4826");
		pressOk("Password Changed Successfully!");
		assertEquals(MainTabActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		assertEquals("Blossom4826", server.user("bilal").password);
		assertFalse(server.user("bilal").mustChangePassword);
		// The new password must now pass a normal login.
		loginAs("bilal", "Blossom4826");
	}

	@Test
	public void mustChangeBothChangesThePasswordThenThePinAndOpensMainTabs() {
		// With both flags set, the password is changed first and that screen then starts the PIN
		// screen.
		ChangePassword password = loginAndFollow("zain", "Harvest6420", "Please change your password and PIN!", ChangePassword.class);
		changePassword(password, "Harvest6420", "Orchard3197");
		pressOk("Password Changed Successfully!");
		ChangePIN pin = openStarted(password, ChangePIN.class);
		changePin(pin, "Orchard3197", "5555", "6789", "6789");
		pressOk("PIN Changed Successfully!");
		assertEquals(MainTabActivity.class.getName(), nextStarted(pin).getComponent().getClassName());
	}

	@Test
	public void passwordChangeRules() {
		ChangePassword screen = loginAndFollow("bilal", "Spring9753",
				"Your password has been expired. Please change your password!", ChangePassword.class);
		// The screen's own check: the same password is not sent.
		changePassword(screen, "Spring9753", "Spring9753");
		// The screen catches a new password equal to the old one and shows it in its display text,
		// so no dialog opens.
		assertEquals("Please enter different new password!", ((TextView) screen.findViewById(R.id.display)).getText().toString());
		changePassword(screen, "Spring9754", "Blossom4826");
		pressOk("Invalid Old Password!");
		changePassword(screen, "Spring9753", "Blossom4826");
		pressOk("Password Changed Successfully!");
		// A second change the same day, from the settings' own change password screen.
		ChangePassword normal = Robolectric.buildActivity(ChangePassword.class).setup().get();
		changePassword(normal, "Blossom4826", "Meadow7315");
		pressOk("You cannot change password more than once in 24 hours!");
		// The refused second change leaves the first new password stored.
		assertEquals("Blossom4826", server.user("bilal").password);
	}

	@Test
	public void mustChangePinChangesItAndOpensMainTabs() {
		ChangePIN screen = loginAndFollow("hina", "Autumn8642", "Please change your PIN!", ChangePIN.class);
		changePin(screen, "Autumn8642", "2222", "5678", "5678");
		pressOk("PIN Changed Successfully!");
		assertEquals(MainTabActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		assertEquals("5678", server.user("hina").pin);
		assertFalse(server.user("hina").mustChangePin);
	}

	@Test
	public void pinChangeRules() {
		ChangePIN screen = loginAndFollow("hina", "Autumn8642", "Please change your PIN!", ChangePIN.class);
		// Each call below breaks one rule: wrong password, wrong old PIN, new PIN equal to the old
		// one, and a confirm that does not match. Each is answered by its own dialog.
		changePin(screen, "Autumn8643", "2222", "5678", "5678");
		pressOk("Invalid/Wrong Password!");
		changePin(screen, "Autumn8642", "2223", "5678", "5678");
		pressOk("Invalid Old PIN!");
		changePin(screen, "Autumn8642", "2222", "2222", "2222");
		pressOk("New PIN should be different form old PIN!");
		changePin(screen, "Autumn8642", "2222", "5678", "5679");
		pressOk("New PIN and confirm PIN should be same!");
		// None of the refused attempts changes the stored PIN.
		assertEquals("2222", server.user("hina").pin);
	}
}
