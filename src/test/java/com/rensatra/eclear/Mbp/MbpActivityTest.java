/*
 * Checks the market-by-price screen, where each grid row sums one price level, for a picked scrip
 * against the test server's book. A pick loads the caps, the book and its totals. New orders show
 * only once AppConfig.mbpMaximumTimer has been idled through and waitFor sees the update. The
 * screen is also checked when it switches scrips, when the server is down at the first pick, and
 * when Logs.MbpFeedStaticVar holds more levels than the grid.
 */
package com.rensatra.eclear.Mbp;

import static org.junit.Assert.assertEquals;

import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.StandInTestBase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MbpActivityTest extends StandInTestBase {

	@Test
	public void pickedScripShowsCapsAndItsBookByPrice() {
		MbpActivity mbp = openAndPick(MbpActivity.class, "OGDC:REG");
		assertEquals("OGDC", text(mbp, "autoCompleteScrip"));
		assertEquals("REG", text(mbp, "txtMarket"));
		assertEquals("Oil & Gas Development Company", text(mbp, "txtCompanyName"));
		assertEquals("112.35", text(mbp, "txtLowerLock"));
		assertEquals("130.55", text(mbp, "txtUpperCap"));
		// The house's orders around the last price 123.10, one row a price.
		assertEquals(Arrays.asList("1", "2", "3", "", "", "", "", "", "", ""), column(mbp, "txtBF"));
		assertEquals(Arrays.asList("1,000", "3,500", "7,500", "", "", "", "", "", "", ""), column(mbp, "txtBV"));
		assertEquals(Arrays.asList("122.98", "122.86", "122.74", "", "", "", "", "", "", ""), column(mbp, "txtBP"));
		assertEquals(Arrays.asList("1", "2", "3", "", "", "", "", "", "", ""), column(mbp, "txtSF"));
		assertEquals(Arrays.asList("1,000", "4,000", "9,000", "", "", "", "", "", "", ""), column(mbp, "txtSV"));
		assertEquals(Arrays.asList("123.22", "123.34", "123.46", "", "", "", "", "", "", ""), column(mbp, "txtSP"));
		// The totals are volume-weighted: 12,000 at 122.795, shown as 122.80, and 14,000 at
		// 123.409, shown as 123.41.
		assertEquals("12,000", text(mbp, "txtBuyTotalVolume"));
		assertEquals("122.80", text(mbp, "txtBuyAveragePrice"));
		assertEquals("14,000", text(mbp, "txtSellTotalVolume"));
		assertEquals("123.41", text(mbp, "txtSellAveragePrice"));
	}

	@Test
	public void newOrdersJoinTheirPriceOnTheNextPollTenPricesASideAtMost() throws Exception {
		final MbpActivity mbp = openAndPick(MbpActivity.class, "OGDC:REG");
		// 123.07 is sent twice, once alone and once at the start of the loop from 123.07 down to
		// 123.00, so it is the only new level with two orders.
		sendOrder("OGDC", "BUY", "Limit", 100, "123.07");
		for (int cents = 7; cents >= 0; cents--)
			sendOrder("OGDC", "BUY", "Limit", 100, "123.0" + cents);
		// The clock is advanced by AppConfig.mbpMaximumTimer so the next poll runs before the
		// wait.
		idleFor(AppConfig.mbpMaximumTimer);
		waitFor(() -> text(mbp, "txtBP0").equals("123.07"));
		// The eight new levels from 123.07 to 123.00 take the top rows, leaving room for only
		// 122.98 and 122.86; 122.74 falls off the ten-row grid.
		assertEquals(Arrays.asList("2", "1", "1", "1", "1", "1", "1", "1", "1", "2"), column(mbp, "txtBF"));
		assertEquals(Arrays.asList("200", "100", "100", "100", "100", "100", "100", "100", "1,000", "3,500"), column(mbp, "txtBV"));
		assertEquals(Arrays.asList("123.07", "123.06", "123.05", "123.04", "123.03", "123.02", "123.01", "123.00", "122.98", "122.86"),
				column(mbp, "txtBP"));
		// Only the levels shown count: 200 + 7 × 100 + 1,000 + 3,500 = 5,400.
		assertEquals("5,400", text(mbp, "txtBuyTotalVolume"));
	}

	@Test
	public void pickingAnotherScripSwitchesTheBookAndKeepsTheScripList() {
		final MbpActivity mbp = openAndPick(MbpActivity.class, "OGDC:REG");
		pick(mbp, "HBL:REG");
		// The wait ends once HBL's best buy, 111.29, replaces OGDC's book.
		waitFor(() -> text(mbp, "txtBP0").equals("111.29"));
		assertEquals("Habib Bank Limited", text(mbp, "txtCompanyName"));
		assertEquals("OGDC", Logs.allScripBean.get("OGDC:REG").getScrip());
		assertEquals("HBL", Logs.allScripBean.get("HBL:REG").getScrip());
	}

	@Test
	public void aFirstPickWhileTheServerIsDownDoesNotLeaveTheSpinnerUp() {
		loginAs("ahmed", "Summer2468");
		final MbpActivity mbp = Robolectric.buildActivity(MbpActivity.class).setup().get();
		// The server stops after setup but before the first pick, so the pick's load fails and its
		// dialog must still close.
		server.stop();
		pick(mbp, "OGDC:REG");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aStoredBookDeeperThanTheGridDoesNotStopThePolls() throws Exception {
		final MbpActivity mbp = openAndPick(MbpActivity.class, "OGDC:REG");
		// Eleven buy prices, one more than the grid has rows, as another screen's poll may store them.
		StringBuilder buy = new StringBuilder("1,100,122.00");
		for (int i = 2; i <= 11; i++)
			buy.append("$1,100,122.00");
		// Eleven levels at 122.00 joined by $ on the buy side and one sell level, with x as the
		// name, in the feed format the screen stores.
		Logs.MbpFeedStaticVar = "MBP-FEED*OGDC;REG;x;" + buy + ";1,1000,123.22|";
		sendOrder("OGDC", "BUY", "Limit", 100, "123.00");
		idleFor(AppConfig.mbpMaximumTimer);
		// The new 123.00 buy must still reach the top row on the next poll.
		waitFor(() -> text(mbp, "txtBP0").equals("123.00"));
	}
}
