package com.rensatra.eclear.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest extends StandInTestBase {

	private static final String SENT = "Your new password has been sent to your registered email address!";
	private static final String NOT_SENT = "Unable to send new password on your registered email address. Sorry for the inconvenience!";

	/** The message of the alert showing last, "" while none or a progress dialog shows. */
	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
				? String.valueOf(shadowOf(dialog).getMessage()) : "";
	}

	/** Opens the login screen and goes from it to the forgot password screen. */
	private ForgotPasswordActivity openForgot() {
		LoginActivity login = openLogin();
		login.findViewById(R.id.btnForgotPassword).performClick();
		Intent next = nextStarted(login);
		assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
	}

	private static void send(ForgotPasswordActivity forgot, String user, String email) {
		((EditText) forgot.findViewById(R.id.uname)).setText(user);
		((EditText) forgot.findViewById(R.id.email)).setText(email);
		forgot.findViewById(R.id.btnSend).performClick();
	}

	private List<String> mails() {
		return server.log().stream().filter(l -> l.startsWith("MAIL to ")).collect(Collectors.toList());
	}

	@Test
	public void matchingNameAndEmailResetThePasswordAndMailIt() {
		ForgotPasswordActivity forgot = openForgot();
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
	public void aNewLoginScreenHandshakeIsUsedForTheRequest() {
		// As after a logout: the login screen opens again and gets a new key from the server.
		send(openForgot(), "sara", "ahmed@example.com");
		waitFor(() -> dialogMessage().equals(NOT_SENT));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> dialogMessage().isEmpty());
		send(openForgot(), "sara", "sara@example.com");
		waitFor(() -> !dialogMessage().isEmpty());
		assertEquals(SENT, dialogMessage());
	}
}
