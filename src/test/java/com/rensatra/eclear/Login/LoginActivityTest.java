package com.rensatra.eclear.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.rensatra.eclear.Component.MainTabActivity;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTestBase {

	private static List<String> enabledBoxes(LoginActivity login) {
		List<String> enabled = new ArrayList<String>();
		// The twelve boxes are found by resource name txtPassword1 to txtPassword12. Walking them
		// in ascending order means the asked positions must also be listed ascending to compare
		// equal.
		for (int i = 1; i <= 12; i++) {
			View box = login.findViewById(login.getResources().getIdentifier("txtPassword" + i, "id", login.getPackageName()));
			if (box.isEnabled())
				enabled.add(String.valueOf(i));
		}
		return enabled;
	}

	@Test
	public void loginScreenEnablesTheFourAskedBoxes() {
		LoginActivity login = openLogin();
		assertEquals(4, Logs.PasswordPositionArray.length);
		assertEquals(Arrays.asList(Logs.PasswordPositionArray), enabledBoxes(login));
	}

	@Test
	public void rightCharactersLoadAccountsAndScripsAndOpenMainTabs() {
		LoginActivity login = openLogin();
		enterLogin(login, "ahmed", "Summer2468");
		Intent next = nextStarted(login);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		// Logs.Identifier is asserted as 0 here, 6 for a wrong password and −1 for an unknown
		// user.
		assertEquals(0, Logs.Identifier);
		assertEquals(2, Logs.accountList.size());
		assertEquals("1001", Logs.accountList.get(0).getAccountNo());
		assertFalse(Logs.scripListAll.isEmpty());
		assertTrue(Logs.allScripBean.containsKey("OGDC:REG"));
		// Every loaded scrip must also be written to the local database.
		assertEquals(Logs.scripListAll.size(), new DatabaseHandler(login).getCountScripDataTable());
	}

	@Test
	public void wrongCharactersAreRefusedWithNewBoxes() {
		LoginActivity login = openLogin();
		enterLogin(login, "ahmed", "XXXXXXXXXXXX");
		waitFor(() -> dialogMessage().equals("Invalid login credentials!"));
		assertEquals(6, Logs.Identifier);
		// After a refusal, the enabled boxes match whatever positions the new reply asked for. The
		// Login button is enabled again.
		assertEquals(Arrays.asList(Logs.PasswordPositionArray), enabledBoxes(login));
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
	}

	@Test
	public void unknownUserIsRefused() {
		LoginActivity login = openLogin();
		enterLogin(login, "nobody", "Summer2468");
		waitFor(() -> dialogMessage().equals("Unable to authenticate. Please try again later!"));
		assertEquals(-1, Logs.Identifier);
		// No activity starts after a refused user.
		assertEquals(null, org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void unreachableServerShowsTheErrorAndEndsTheSpinner() {
		server.stop();
		// With the server stopped, the failure comes from the screen's own setup request, before
		// any login.
		Robolectric.buildActivity(LoginActivity.class).setup();
		waitFor(() -> !dialogMessage().isEmpty());
		assertEquals("Server is not responding. Please refresh or try again later !", dialogMessage());
		assertFalse(spinning());
	}

	@Test
	public void loginReplyThatIsNoJsonShowsAnErrorAndEndsTheSpinner() {
		LoginActivity login = openLogin();
		// The stand-in fails on a password shorter than the asked positions and answers "Error".
		server.user("ahmed").password = "";
		enterLogin(login, "ahmed", "Summer2468");
		waitFor(() -> !dialogMessage().isEmpty());
		assertEquals("Some exception occurred. Please refresh or try again later !", dialogMessage());
		assertFalse(spinning());
	}

	/** Clicks the view and returns the address of the VIEW intent in the chooser it starts. */
	private static String chosenAddress(LoginActivity login, int id) {
		login.findViewById(id).performClick();
		Intent chooser = nextStarted(login);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the VIEW intent in EXTRA_INTENT, and that inner intent carries the
		// address.
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}

	@Test
	public void houseLogoAndVendorButtonOpenTheirAddresses() {
		LoginActivity login = openLogin();
		assertEquals("https://clearing-house.example/", chosenAddress(login, R.id.imageLogin));
		assertEquals("http://www.vendor.example/", chosenAddress(login, R.id.btnVendor));
	}
}
