/*
 * Drives HomeActivity as the user ahmed (omar for the PIN case) against the server that
 * StandInTestBase starts for each test. Each test logs in through the real login screen, then
 * opens Home from the main tabs. It then asserts on what is shared between the app and the test:
 * Logs.userSubscribeList, the scrip string saved in the database, the server's own subscription
 * feed and the rows on screen. Feed, index and message updates arrive on timed polls, so waits on
 * them use tick, which moves the looper clock on each round. waitFor is enough where only
 * background answers are awaited.
 */
package com.rensatra.eclear.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import broker.Market;

/** The Home tab against the stand-in: market watch, its list, index summary, messages, forced logout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTestBase.RealTabActivityShadow.class, qualifiers = "h2000dp")
public class HomeActivityTest extends StandInTestBase {

	/** The shown row of the market watch for that scrip and market, or null. */
	private View row(String scrip, String market) {
		// Only the list's child views are scanned, which are the rows laid out on screen. A row
		// that is listed but not laid out therefore reads as null, the same as an absent one.
		ListView list = home.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text(row, R.id.homeScrip).equals(scrip) && text(row, R.id.homeMarketName).equals(market)) {
				return row;
			}
		}
		return null;
	}

	/** The stand-in's own market feed for this session: what it has subscribed. */
	private String standInFeed() {
		// The server reports which scrips it holds subscribed for the current Logs.SessionID. The
		// parameter spelling "Recieve" is sent exactly as written.
		try (InputStream in = new URL(server.url() + "feed?SESSION_ID=" + Logs.SessionID + "&Type=Recieve&Action=").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any network or read failure becomes an AssertionError, so the calling test fails at
			// that point without declaring checked exceptions.
			throw new AssertionError(e);
		}
	}

	private void addByTyping(String scrip) {
		((AutoCompleteTextView) home.findViewById(R.id.autoCompleteSearch)).setText(scrip);
		// Calls Home's click handler directly with the add button as its view, so the typed text
		// is added without a tap event.
		home.onAddScripButtonClick(home.findViewById(R.id.btnAddScrip));
	}

	private String savedList() {
		// Returns the user's saved keys joined with trailing semicolons. For example, three
		// leaders plus HBL give "TRG:REG;OGDC:REG;DGKC:REG;HBL:REG;".
		return new DatabaseHandler(home).getAllScrip("ahmed");
	}

	@Test
	public void userWithNoSavedListGetsTheThreeTopVolumeLeaders() {
		loginAs("ahmed", "Summer2468");
		openHome();
		// The three most traded scrips of stubs/data/scrips.txt, most traded first.
		tick(() -> Logs.userSubscribeList.size() == 3 && row("DGKC", "REG") != null);
		assertEquals(Arrays.asList("TRG:REG", "OGDC:REG", "DGKC:REG"), Logs.userSubscribeList);
		ListView list = home.findViewById(android.R.id.list);
		// Screen order follows subscription order, most traded first.
		assertEquals("TRG", text(list.getChildAt(0), R.id.homeScrip));
		assertEquals("OGDC", text(list.getChildAt(1), R.id.homeScrip));
	}

	@Test
	public void savedListIsSubscribedAndEachRowShowsItsFeedAndTheMarketStatus() {
		loginAs("ahmed", "Summer2468");
		// Written before openHome so Home loads this saved list instead of the volume leaders.
		// setUp resets HomeActivity.isLoadFormDB so the load happens again.
		new DatabaseHandler(RuntimeEnvironment.getApplication()).scripHandler("ahmed", "HBL:REG;OGDC:REG;");
		openHome();
		// A last price of 123.10 on the OGDC row shows its feed has arrived, so every other field
		// can be read without further waiting.
		tick(() -> row("OGDC", "REG") != null && text(row("OGDC", "REG"), R.id.homeLastTradePrice).equals("123.10"));
		assertEquals(Arrays.asList("HBL:REG", "OGDC:REG"), Logs.userSubscribeList);
		// OGDC closed at 121.45 and traded 2,450,000 at 123.10; the stand-in's book rests 1,000
		// a side one tick (0.12) from the last price.
		View ogdc = row("OGDC", "REG");
		assertEquals("Oil & Gas Development Company", text(ogdc, R.id.homeScripName));
		// Change is 123.10 - 121.45 = 1.65, and 1.65 / 121.45 = 1.3586%, which displays as 1.36%.
		assertEquals("1.65", text(ogdc, R.id.homeChange));
		assertEquals("(1.36%)", text(ogdc, R.id.homeChangePercentage));
		// Buy is 123.10 - 0.12 = 122.98 and sell is 123.10 + 0.12 = 123.22.
		assertEquals("122.98", text(ogdc, R.id.homeBuy));
		assertEquals("123.22", text(ogdc, R.id.homeSell));
		assertEquals("1,000", text(ogdc, R.id.homeBuyVolume));
		assertEquals("1,000", text(ogdc, R.id.homeSellVolume));
		assertEquals("2,450,000", text(ogdc, R.id.homeTotalTradeVol));
		// A single trade at 123.10 makes that price both the high and the low.
		assertEquals("123.10", text(ogdc, R.id.homeHighValue));
		assertEquals("123.10", text(ogdc, R.id.homeLowValue));
		assertEquals("111.40", text(row("HBL", "REG"), R.id.homeLastTradePrice));
		TextView status = home.findViewById(R.id.marketStatus);
		assertEquals("Open", status.getText().toString());

		// Changes the status on the server side only. Home learns of it on its next timed poll,
		// hence the tick.
		Market.setStatus("Closed");
		tick(() -> status.getText().toString().equals("Closed"));
	}

	@Test
	public void typedScripIsAddedAndCrossedOneRemovedInListDatabaseAndSubscription() {
		loginAs("ahmed", "Summer2468");
		openHome();
		// Waits for the three leaders first, so HBL is appended after them rather than racing
		// their load.
		tick(() -> Logs.userSubscribeList.size() == 3);

		addByTyping("HBL");
		// Read straight after the add, because the toast is shown during the click handler itself.
		assertEquals("HBL added to your Profile!", toastText());
		tick(() -> row("HBL", "REG") != null && text(row("HBL", "REG"), R.id.homeLastTradePrice).equals("111.40"));
		assertEquals("TRG:REG;OGDC:REG;DGKC:REG;HBL:REG;", savedList());
		// The server writes subscriptions as "SCRIP;MARKET;".
		assertTrue(standInFeed().contains("HBL;REG;"));

		row("TRG", "REG").findViewById(R.id.btnCross).performClick();
		tick(() -> row("TRG", "REG") == null);
		assertEquals(Arrays.asList("OGDC:REG", "DGKC:REG", "HBL:REG"), Logs.userSubscribeList);
		assertEquals("OGDC:REG;DGKC:REG;HBL:REG;", savedList());
		// The unsubscribe goes out as a background call, so the test waits until it reaches the
		// server's feed.
		waitFor(() -> !standInFeed().contains("TRG;REG;"));
	}

	@Test
	public void scripAlreadyListedOrPastFiftyGetsTheCodesMessage() {
		loginAs("ahmed", "Summer2468");
		StringBuilder saved = new StringBuilder("OGDC:REG;");
		// OGDC plus S1 to S48 gives 49 saved scrips, one short of the 50-scrip cap.
		for (int i = 1; i <= 48; i++) {
			saved.append("S").append(i).append(":REG;");
		}
		new DatabaseHandler(RuntimeEnvironment.getApplication()).scripHandler("ahmed", saved.toString());
		openHome();
		tick(() -> Logs.userSubscribeList.size() == 49);

		addByTyping("OGDC");
		tick(() -> toastText().equals("OGDC already exists in Profile!"));
		// The duplicate is refused, so the count stays at 49.
		assertEquals(49, Logs.userSubscribeList.size());

		addByTyping("HBL");
		// HBL is the 50th scrip. Waiting until the database ends with it means the next add meets
		// the full list.
		tick(() -> savedList().endsWith(";HBL:REG;"));
		addByTyping("PPL");
		// PPL would be the 51st scrip, so it is refused with the cap message.
		assertEquals("You can't add more than 50 scrips!", toastText());
		// Runs any pending main-looper work first, so the size check below sees the final list.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, Logs.userSubscribeList.size());
		assertFalse(Logs.userSubscribeList.contains("PPL:REG"));
	}

	@Test
	public void indexSpinnerShowsTheStandInsIndexLevels() {
		loginAs("ahmed", "Summer2468");
		openHome();
		TextView level = home.findViewById(R.id.indexValue);
		// Levels are base x (sum of member last prices / sum of member closes) over stubs/data.
		tick(() -> level.getText().toString().equals("78,690.30"));
		assertEquals("238.13", text(home.getWindow().getDecorView(), R.id.indexChange));
		assertEquals("18.64m", text(home.getWindow().getDecorView(), R.id.marketVolume));

		((Spinner) home.findViewById(R.id.spinnerIndex)).setSelection(2);
		tick(() -> level.getText().toString().equals("122,065.20"));
		assertEquals("460.30", text(home.getWindow().getDecorView(), R.id.indexChange));
	}

	@Test
	public void brokerMessagesPopUpNewestFirst() {
		loginAs("ahmed", "Summer2468");
		// The login queued a welcome; this one is newer.
		server.message("ahmed", "BUYC", "Bought 500 HBL (REG) @ 111.40, order 1, account 1001");
		openHome();
		// The newer message is toasted first, and the welcome follows it.
		tick(() -> toastText().equals("Bought 500 HBL (REG) @ 111.40, order 1, account 1001"));
		tick(() -> toastText().startsWith("Welcome ahmed"));
		// Both queued messages have been shown and removed from the list.
		assertTrue(Logs.messageList.isEmpty());
	}

	@Test
	public void pinExpiredUserIsAskedToCreateANewPin() {
		loginAs("omar", "Monsoon7531");
		openHome();
		// omar's account makes Home raise the PIN-expired alert. No clock moves are needed, so
		// waitFor is enough.
		waitFor(() -> dialogMessage().equals("Your PIN has been expired, Please create new PIN!"));
	}

	@Test
	public void endedSessionTakesHomeBackToLogin() {
		loginAs("ahmed", "Summer2468");
		openHome();
		tick(() -> Logs.userSubscribeList.size() == 3);
		// Ends the session on the server, so Home's next timed call finds it gone.
		server.session(Logs.SessionID).end();
		// A one-element array lets the lambda hand the started intent back out.
		Intent[] next = new Intent[1];
		tick(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertEquals("Your Session has been expired.", toastText());
	}
}
