package com.rensatra.eclear.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.rensatra.eclear.R;
import com.rensatra.eclear.Settings.RegisterActivity;
import com.rensatra.eclear.StandInTestBase;

import broker.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends StandInTestBase {

	/** Opens the login screen and goes from it to the registration form. */
	private RegisterActivity openRegister() {
		LoginActivity login = openLogin();
		login.findViewById(R.id.btnSignup).performClick();
		return openStarted(login, RegisterActivity.class);
	}

	private static void fill(RegisterActivity form, String cnic, String mobile) {
		// Every field except the CNIC and mobile number is fixed, so each test varies only those
		// two.
		type(form, R.id.fullName, "Zara Iqbal");
		type(form, R.id.txtEmail, "zara@example.com");
		type(form, R.id.txtCEmail, "zara@example.com");
		type(form, R.id.txtCnic, cnic);
		type(form, R.id.txtMobile, mobile);
		type(form, R.id.txtCity, "New City");
		form.findViewById(R.id.btnRegister).performClick();
	}

	@Test
	public void formRegistersADemoUserAndShowsTheReply() {
		RegisterActivity form = openRegister();
		// A 13-digit CNIC and an 11-digit mobile number pass the form's length checks.
		fill(form, "3520212345671", "03051234567");
		waitFor(() -> !dialogMessage().isEmpty());
		assertEquals("Thank you for registering! Your demo user name, password and PIN have been sent to zara@example.com.",
				dialogMessage());
		User demo = server.user("zara@example.com");
		assertTrue(demo.demo);
		assertEquals("03051234567", demo.mobile);
		assertEquals("Zara Iqbal", demo.accounts.get(0)[1]);
		assertTrue(server.log().contains("registered demo user zara@example.com (Zara Iqbal, New City, CNIC 3520212345671, device android)"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Pressing Ok on the reply dialog finishes the form.
		waitFor(form::isFinishing);
	}

	@Test
	public void wrongCnicOrMobileLengthIsRefusedByTheForm() {
		RegisterActivity form = openRegister();
		TextView error = (TextView) form.findViewById(R.id.content);
		// A 12-digit CNIC, then a 10-digit mobile number, each fail one length check.
		fill(form, "352021234567", "03051234567");
		assertEquals("Invalid CNIC", ShadowToast.getTextOfLatestToast());
		assertEquals("Invalid CNIC", error.getText().toString());
		fill(form, "3520212345671", "0305123456");
		assertEquals("Invalid Mobile Number", ShadowToast.getTextOfLatestToast());
		assertEquals("Invalid Mobile Number", error.getText().toString());
		// No reply dialog and no stored user show that neither attempt was sent.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(server.user("zara@example.com"));
	}

	@Test
	public void cnicDashIsInsertedAsTypedAndCanBeDeleted() {
		TextView cnic = (TextView) openRegister().findViewById(R.id.txtCnic);
		cnic.setText("35202");
		// Five typed digits get a dash appended.
		assertEquals("35202-", cnic.getText().toString());
		// Deleting the dash must not put it back again.
		cnic.getEditableText().delete(5, 6);
		assertEquals("35202", cnic.getText().toString());
	}
}
