/*
 * Drives the settings menu that Home's settings button opens, and the screens it starts, against
 * the per-test server. These cover the preferred account, the password, the PIN, and creating a
 * PIN with a pass code. Each action ends in an alert, and waitForDialog polls until the showing
 * alert has the expected message. Results are checked on the server's user record, in Logs, and in
 * the server's log of mails and SMS. passCodesSent reads the mailed codes from that log, oldest
 * first. Without RealTabActivityShadow, Home is only created, not set up.
 */
package com.rensatra.eclear.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.rensatra.eclear.Beans.AccountBean;
import com.rensatra.eclear.Logs.TradeLogActivity;
import com.rensatra.eclear.Order.OrderActivity;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.Profile.HomeActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import broker.User;

/** The settings menu from Home and its four jobs against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends StandInTestBase {

	/**
	 * Fails through waitFor's timeout if no showing alert ever has exactly this message.
	 */
	private static void waitForDialog(String message) {
		waitFor(() -> dialogMessage().equals(message));
	}

	/** Opens the settings menu through Home's settings button. */
	private SettingsActivity openSettings() {
		// Create alone is enough to find and click the settings button.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
		home.findViewById(R.id.btnSetting).performClick();
		// Also asserts that the started screen is SettingsActivity.
		return openStarted(home, SettingsActivity.class);
	}

	/** Clicks a settings entry and opens the screen it starts. */
	private <T extends Activity> T openFromSettings(int button, Class<T> screen) {
		SettingsActivity settings = openSettings();
		settings.findViewById(button).performClick();
		return openStarted(settings, screen);
	}

	private List<String> passCodesSent() {
		List<String> codes = new ArrayList<String>();
		// Only mails to ahmed's address carry his code, and the server log keeps them in send
		// order.
		for (String line : server.log())
			if (line.startsWith("MAIL to ahmed@example.com: the pass code of ahmed is "))
				codes.add(line.replaceAll(".* is (\\d+),.*", "$1"));
		return codes;
	}

	/** Asks for a pass code with ahmed's password and mobile and the e-mail, and waits until it is sent. */
	private static void requestPassCode(GetPassCodeActivity get, String email) {
		type(get, R.id.getPassPassword, "Summer2468");
		type(get, R.id.getPassEmail, email);
		type(get, R.id.getPassMobileNumber, "03001234567");
		get.findViewById(R.id.btnSubmit).performClick();
		// Returns only once the server has accepted the request and the success alert is showing.
		waitForDialog("You will shortly receive an Email and SMS containing Pass Code!");
	}

	@Test
	public void preferredAccountIsStoredAndPreselectedInTradeLog() {
		loginAs("ahmed", "Summer2468");
		// Emptied so the accounts in the list come from the screen's own load, which is awaited as
		// two rows.
		Logs.accountList.clear();
		SetPreferredAccountActivity preferred = openFromSettings(R.id.btnPreferredAccount, SetPreferredAccountActivity.class);
		final ListView list = (ListView) preferred.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		View row = list.getAdapter().getView(1, null, list);
		// Row 1 is the second account, 1002.
		list.performItemClick(row, 1, 1);

		AccountBean stored = new DatabaseHandler(preferred).getAccount("ahmed");
		assertEquals("1002", stored.getAccountNo());
		assertEquals("Ahmed Khan Margin", stored.getAccountName());
		assertEquals("1002", Logs.DefaultAccountNumber);
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.check).getVisibility());
		// Only the chosen row shows its check mark.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.check).getVisibility());

		// Screens opened afterwards preselect the stored account.
		TradeLogActivity tradeLog = Robolectric.buildActivity(TradeLogActivity.class).setup().get();
		assertEquals("1002", ((Spinner) tradeLog.findViewById(R.id.spinnerAccount)).getSelectedItem());
		OrderActivity order = openOrder("OGDC");
		assertEquals("1002", ((Spinner) order.findViewById(R.id.spinnerAccount)).getSelectedItem());
	}

	@Test
	public void changePasswordFromSettings() {
		loginAs("ahmed", "Summer2468");
		ChangePassword screen = openFromSettings(R.id.btnChangePassword, ChangePassword.class);
		// Settings starts the screen with Tag 1.
		assertEquals(1, screen.getIntent().getIntExtra("Tag", 0));
		assertNotNull(screen.findViewById(R.id.btnBack));

		type(screen, R.id.currentpwd, "Summer2468");
		type(screen, R.id.newpwd, "Autumn2025a");
		type(screen, R.id.cnewped, "Autumn2025a");
		screen.findViewById(R.id.btnOk).performClick();
		waitForDialog("Password Changed Successfully!");
		// Both the server's record and the app's copy in Logs hold the new password.
		assertEquals("Autumn2025a", server.user("ahmed").password);
		assertEquals("Autumn2025a", Logs.Password);
	}

	@Test
	public void changePinFromSettings() {
		loginAs("ahmed", "Summer2468");
		ChangePIN screen = openFromSettings(R.id.btnChangePIN, ChangePIN.class);
		assertEquals(1, screen.getIntent().getIntExtra("Tag", 0));

		type(screen, R.id.pwd, "Summer2468");
		type(screen, R.id.currentpin, "1234");
		type(screen, R.id.newpin, "5678");
		type(screen, R.id.cnewpin, "5678");
		screen.findViewById(R.id.btnOkpin).performClick();
		waitForDialog("PIN Changed Successfully!");
		// The PIN changes on the server from ahmed's 1234 to 5678.
		assertEquals("5678", server.user("ahmed").pin);
	}

	/** Settings, Create PIN, Get Pass Code (twice, the second resent with Yes), then the PIN. */
	@Test
	public void createPinWithAPassCode() {
		loginAs("ahmed", "Summer2468");
		CreatePINActivity create = openFromSettings(R.id.btnCreatePIN, CreatePINActivity.class);
		create.findViewById(R.id.getPassCode).performClick();
		GetPassCodeActivity get = openStarted(create, GetPassCodeActivity.class);

		requestPassCode(get, "ahmed@example.com");
		assertEquals(1, passCodesSent().size());
		// The SMS to the registered mobile carries the same code as the mail.
		assertTrue(server.log().contains("SMS to 03001234567: the pass code of ahmed is " + passCodesSent().get(0) + ", valid for 30 minutes"));

		// Closed first, so the next waitForDialog sees a new alert rather than this one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		get.findViewById(R.id.btnSubmit).performClick();
		// While the first code is still pending, another request only asks for confirmation.
		waitForDialog("Your Pass Code generation request is in process, do you want to submit another request?");
		// No new code is sent until Yes is pressed.
		assertEquals(1, passCodesSent().size());
		// Yes sends a second code, which becomes the one that counts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("You will shortly receive an Email and SMS containing Pass Code!");
		assertEquals(2, passCodesSent().size());
		// The newest code is used, index 1.
		String code = passCodesSent().get(1);

		get.findViewById(R.id.btnAlreadyHave).performClick();
		AlreadyHavePassCodeActivity have = openStarted(get, AlreadyHavePassCodeActivity.class);
		type(have, R.id.havePassCode, code);
		type(have, R.id.havePassCodeNewPIN, "9876");
		type(have, R.id.havePassCodeConPIN, "9876");
		have.findViewById(R.id.btnSubmit).performClick();
		waitForDialog("Your PIN has been created!");
		assertEquals("9876", server.user("ahmed").pin);
	}

	@Test
	public void passCodeRequestIsCheckedAgainstTheUser() {
		loginAs("ahmed", "Summer2468");
		GetPassCodeActivity get = Robolectric.buildActivity(GetPassCodeActivity.class,
				new Intent().putExtra("id", "CreatePIN")).setup().get();
		// Each case gets one field wrong (password, registered e-mail, mobile), with the alert
		// each one must raise.
		String[][] cases = {
				{ "Summer0000", "ahmed@example.com", "03001234567", "Please enter correct Password!" },
				{ "Summer2468", "sara@example.com", "03001234567", "Please provide the E-mail Address that is Registered!" },
				{ "Summer2468", "ahmed@example.com", "03009999999", "Please enter correct Mobile Number!" } };
		for (String[] c : cases) {
			type(get, R.id.getPassPassword, c[0]);
			type(get, R.id.getPassEmail, c[1]);
			type(get, R.id.getPassMobileNumber, c[2]);
			get.findViewById(R.id.btnSubmit).performClick();
			waitForDialog(c[3]);
			// Dismissed so the next case waits for its own alert.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		assertTrue(passCodesSent().isEmpty());
		// None of the rejected requests set a code on the server.
		assertEquals(null, server.user("ahmed").passCode);
	}

	@Test
	public void passCodeIsSentToAnEmailWithALongTopLevelDomain() {
		loginAs("ahmed", "Summer2468");
		// The server's registered e-mail is changed before the request.
		server.user("ahmed").email = "ahmed@example.company";
		GetPassCodeActivity get = Robolectric.buildActivity(GetPassCodeActivity.class,
				new Intent().putExtra("id", "CreatePIN")).setup().get();
		// Passes only if the screen accepts the long top-level domain and the server sends the
		// code.
		requestPassCode(get, "ahmed@example.company");
	}

	@Test
	public void wrongOrExpiredPassCodeLeavesThePin() {
		loginAs("ahmed", "Summer2468");
		User ahmed = server.user("ahmed");
		GetPassCodeActivity get = Robolectric.buildActivity(GetPassCodeActivity.class,
				new Intent().putExtra("id", "CreatePIN")).setup().get();
		requestPassCode(get, "ahmed@example.com");
		String code = passCodesSent().get(0);

		AlreadyHavePassCodeActivity have = Robolectric.buildActivity(AlreadyHavePassCodeActivity.class,
				new Intent().putExtra("id", "GetPassCode")).setup().get();
		// Types a code that is certain to differ from the one sent.
		type(have, R.id.havePassCode, code.equals("000000000000") ? "111111111111" : "000000000000");
		type(have, R.id.havePassCodeNewPIN, "9876");
		type(have, R.id.havePassCodeConPIN, "9876");
		have.findViewById(R.id.btnSubmit).performClick();
		waitForDialog("Please enter correct Pass Code!");
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Thirty minutes on: the code has run out.
		ahmed.passCodeExpires = System.currentTimeMillis() - 1;
		type(have, R.id.havePassCode, code);
		have.findViewById(R.id.btnSubmit).performClick();
		waitForDialog("Your Pass Code has expired! Please fetch it again.");
		// Neither failed attempt changed the PIN.
		assertEquals("1234", ahmed.pin);

		// Once it has run out, a new request needs no Yes.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The same screen submits again. With the code expired, it sends at once instead of asking
		// to confirm.
		get.findViewById(R.id.btnSubmit).performClick();
		waitForDialog("You will shortly receive an Email and SMS containing Pass Code!");
		assertEquals(2, passCodesSent().size());
		// A new, non-null code replaced the expired one.
		assertNotEquals(code, ahmed.passCode);
		assertFalse(ahmed.passCode == null);
	}
}
