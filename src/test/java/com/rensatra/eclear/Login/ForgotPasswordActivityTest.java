package com.rensatra.eclear.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest extends StandInTestBase {

	/**
	 * Dialog texts for the success and refusal replies.
	 */
	private static final String SENT = "Your new password has been sent to your registered email address!";
	private static final String NOT_SENT = "Unable to send new password on your registered email address. Sorry for the inconvenience!";

	/** Opens the login screen and goes from it to the forgot password screen. */
	private ForgotPasswordActivity openForgot() {
		LoginActivity login = openLogin();
		login.findViewById(R.id.btnForgotPassword).performClick();
		return openStarted(login, ForgotPasswordActivity.class);
	}

	private static void send(ForgotPasswordActivity forgot, String user, String email) {
		type(forgot, R.id.uname, user);
		type(forgot, R.id.email, email);
		forgot.findViewById(R.id.btnSend).performClick();
	}

	private List<String> mails() {
		return server.log().stream().filter(l -> l.startsWith("MAIL to ")).collect(Collectors.toList());
	}

	@Test
	public void matchingNameAndEmailResetThePasswordAndMailIt() {
		ForgotPasswordActivity forgot = openForgot();
		// The email is padded with spaces. The mail still goes to the bare address, so the padding
		// is removed before the match.
		send(forgot, "sara", " sara@example.com ");
		waitFor(() -> dialogMessage().equals(SENT));
		String password = server.user("sara").password;
		assertFalse(password.equals("Winter1357"));
		assertEquals(List.of("MAIL to sara@example.com: the new password of sara is " + password), mails());
		// The mailed password logs in and must be changed first.
		enterLogin(openLogin(), "sara", password);
		waitFor(() -> !dialogMessage().isEmpty());
		assertEquals("Your password has been expired. Please change your password!", dialogMessage());
	}

	@Test
	public void mismatchFailsAndTheScreensOwnChecksSendNothing() {
		ForgotPasswordActivity forgot = openForgot();
		// Empty name, empty email and an email without a dot are each caught by a toast, with no
		// request sent.
		send(forgot, "", "sara@example.com");
		assertEquals("Please enter user user name!", ShadowToast.getTextOfLatestToast());
		send(forgot, "sara", "");
		assertEquals("Please enter email!", ShadowToast.getTextOfLatestToast());
		send(forgot, "sara", "sara@example");
		assertEquals("Please enter valid email!", ShadowToast.getTextOfLatestToast());
		send(forgot, "sara", "ahmed@example.com");
		waitFor(() -> dialogMessage().equals(NOT_SENT));
		// Only the last attempt reached the stand-in.
		assertEquals(1, server.log().stream().filter(l -> l.startsWith("forgot password refused")).count());
		assertEquals("Winter1357", server.user("sara").password);
		assertTrue(mails().isEmpty());
	}

	@Test
	public void anEmailWithALongTopLevelDomainIsSent() {
		// The stored email is changed so the address matches, which leaves the screen's email
		// format check as the only thing under test.
		server.user("sara").email = "sara@example.travel";
		send(openForgot(), "sara", "sara@example.travel");
		waitFor(() -> dialogMessage().equals(SENT));
	}

	@Test
	public void aNewLoginScreenHandshakeIsUsedForTheRequest() {
		// As after a logout: the login screen opens again and gets a new key from the server.
		send(openForgot(), "sara", "ahmed@example.com");
		waitFor(() -> dialogMessage().equals(NOT_SENT));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> dialogMessage().isEmpty());
		// The second request comes from a freshly opened login screen and its handshake, and it
		// must still succeed.
		send(openForgot(), "sara", "sara@example.com");
		waitFor(() -> !dialogMessage().isEmpty());
		assertEquals(SENT, dialogMessage());
	}
}
