/*
 * Checks the market-by-order screen for a picked scrip against the test server's book: the caps,
 * one grid row per order on each side, flags on the user's own orders, and the totals under the
 * grid. openAndPick and pick, from the base class, choose the scrip. Later changes reach the grid
 * only after the polling timer fires, so the tests advance the clock with idleFor and then wait
 * with waitFor. A feed stored by hand in Logs.MboFeedStaticVar shows that the screen copes with a
 * stored book deeper than its grid.
 */
package com.rensatra.eclear.Mbo;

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
public class MboActivityTest extends StandInTestBase {

	@Test
	public void pickedScripShowsCapsAndItsOrdersBestFirst() {
		MboActivity mbo = openAndPick(MboActivity.class, "OGDC:REG");
		assertEquals("OGDC", text(mbo, "autoCompleteScrip"));
		assertEquals("REG", text(mbo, "txtMarket"));
		assertEquals("Oil & Gas Development Company", text(mbo, "txtCompanyName"));
		// The day's caps are the close 121.45 +/- 7.5 %.
		assertEquals("112.35", text(mbo, "txtLowerLock"));
		// 121.45 × 0.925 = 112.34125 is shown as 112.35 and 121.45 × 1.075 = 130.55875 as 130.55,
		// so both caps are rounded toward the close.
		assertEquals("130.55", text(mbo, "txtUpperCap"));
		// The house's orders around the last price 123.10, one row an order.
		assertEquals(Arrays.asList("122.98", "122.86", "122.86", "122.74", "122.74", "122.74", "", "", "", ""), column(mbo, "txtBP"));
		// Equal prices stay on separate rows, one per order, and the ten-row grid leaves its
		// unused rows blank.
		assertEquals(Arrays.asList("1,000", "1,500", "2,000", "2,000", "2,500", "3,000", "", "", "", ""), column(mbo, "txtBV"));
		assertEquals(Arrays.asList("123.22", "123.34", "123.34", "123.46", "123.46", "123.46", "", "", "", ""), column(mbo, "txtSP"));
		assertEquals(Arrays.asList("1,000", "1,500", "2,500", "2,000", "3,000", "4,000", "", "", "", ""), column(mbo, "txtSV"));
		// No flags are shown while the book holds only the house's orders.
		assertEquals(Arrays.asList("", "", "", "", "", "", "", "", "", ""), column(mbo, "txtBF"));
		// Totals are volume-weighted: buy 1,000 + 1,500 + 2,000 + 2,000 + 2,500 + 3,000 = 12,000
		// and (122.98 × 1,000 + 122.86 × 3,500 + 122.74 × 7,500) / 12,000 = 122.795, shown as
		// 122.80; sell 1,727,720 / 14,000 = 123.409, shown as 123.41.
		assertEquals("12,000", text(mbo, "txtBuyTotalVolume"));
		assertEquals("122.80", text(mbo, "txtBuyAveragePrice"));
		assertEquals("14,000", text(mbo, "txtSellTotalVolume"));
		assertEquals("123.41", text(mbo, "txtSellAveragePrice"));
	}

	@Test
	public void ownNewOrdersShowFlaggedOnTheNextPollTenASideAtMost() throws Exception {
		final MboActivity mbo = openAndPick(MboActivity.class, "OGDC:REG");
		for (int i = 0; i < 6; i++)
			sendOrder("OGDC", "BUY", "Limit", 100, "123.00");
		// Orders sent after the pick show only after the next poll, so the clock is first advanced
		// by AppConfig.mboMaximumTimer.
		idleFor(AppConfig.mboMaximumTimer);
		waitFor(() -> text(mbo, "txtBP0").equals("123.00"));
		// Six own buys at 123.00 lead the buy side and push the last two house orders off the ten
		// rows; only the own orders are flagged Y.
		assertEquals(Arrays.asList("123.00", "123.00", "123.00", "123.00", "123.00", "123.00", "122.98", "122.86", "122.86", "122.74"),
				column(mbo, "txtBP"));
		assertEquals(Arrays.asList("Y", "Y", "Y", "Y", "Y", "Y", "", "", "", ""), column(mbo, "txtBF"));
		// The total covers only the ten rows shown: 6 × 100 + 1,000 + 1,500 + 2,000 + 2,000 =
		// 7,100; the sell side is untouched at 14,000.
		assertEquals("7,100", text(mbo, "txtBuyTotalVolume"));
		assertEquals("14,000", text(mbo, "txtSellTotalVolume"));
	}

	@Test
	public void pickingAnotherScripSwitchesTheBookAndKeepsTheScripList() {
		final MboActivity mbo = openAndPick(MboActivity.class, "OGDC:REG");
		pick(mbo, "HBL:REG");
		// 111.29 is HBL's best buy, so the wait ends once the grid shows the new scrip's book.
		waitFor(() -> text(mbo, "txtBP0").equals("111.29"));
		assertEquals("Habib Bank Limited", text(mbo, "txtCompanyName"));
		assertEquals("101.99", text(mbo, "txtLowerLock"));
		// The scrip list in Logs.allScripBean still holds both scrips after the switch.
		assertEquals("OGDC", Logs.allScripBean.get("OGDC:REG").getScrip());
		assertEquals("HBL", Logs.allScripBean.get("HBL:REG").getScrip());
	}

	@Test
	public void aFirstPickWhileTheServerIsDownDoesNotLeaveTheSpinnerUp() {
		loginAs("ahmed", "Summer2468");
		final MboActivity mbo = Robolectric.buildActivity(MboActivity.class).setup().get();
		// The server stops after setup but before the first pick, so the pick's load fails and the
		// dialog it showed must still close.
		server.stop();
		pick(mbo, "OGDC:REG");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aStoredBookDeeperThanTheGridDoesNotStopThePolls() throws Exception {
		final MboActivity mbo = openAndPick(MboActivity.class, "OGDC:REG");
		// Eleven buy orders, one more than the grid has rows, as another screen's poll may store them.
		StringBuilder buy = new StringBuilder("122.00,100,,1");
		for (int i = 2; i <= 11; i++)
			buy.append("$122.00,100,,").append(i);
		// The stored feed holds the scrip, market and name, then eleven buy entries joined by $
		// and one sell entry, and ends with |.
		Logs.MboFeedStaticVar = "MBO-FEED*OGDC;REG;Oil & Gas Development Company;" + buy + ";123.22,1000,,12|";
		sendOrder("OGDC", "BUY", "Limit", 100, "123.00");
		idleFor(AppConfig.mboMaximumTimer);
		// The poll after the order must still bring the new 123.00 buy to the top row.
		waitFor(() -> text(mbo, "txtBP0").equals("123.00"));
	}
}
