package com.rensatra.eclear.Exposure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensatra.eclear.Beans.CollateralBean;
import com.rensatra.eclear.Beans.OpenPositionBean;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ExposureTabsFragmentActivityTest extends StandInTestBase {

	/** The exposure tab's rows as "title = value", a divider as "--". */
	private static List<String> exposureRows(Activity a) {
		// Once another tab replaces the exposure fragment, linearMain is gone and this lookup
		// returns null. The loop guard then yields an empty list instead of throwing.
		ViewGroup main = (ViewGroup) a.findViewById(R.id.linearMain);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; main != null && i < main.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) main.getChildAt(i);
			// A child with fewer than two views is a divider and is recorded as "--". Values are
			// trimmed because the screen may pad them.
			rows.add(row.getChildCount() < 2 ? "--"
					: ((TextView) row.getChildAt(0)).getText() + " = " + ((TextView) row.getChildAt(1)).getText().toString().trim());
		}
		return rows;
	}

	private static void awaitExposure(Activity a, String... rows) {
		// Polls until the rows match exactly, so a missing, extra or reordered row keeps the wait
		// going.
		waitFor(() -> exposureRows(a).equals(List.of(rows)));
	}

	private static String position(OpenPositionBean p) {
		// The fields are joined in screen order. The expected strings in the test must list values
		// in this same order.
		return String.join(" ", p.scrip, p.netQty, p.buyTotal, p.buyAverage, p.buyPending, p.sellTotal, p.sellAverage,
				p.sellPending, p.MTM_Price, p.MTM_Amount, p.transactionAmount, p.settledProfitLoss, p.unsettledProfitLoss);
	}

	private static String collateral(CollateralBean c) {
		return String.join(" ", c.scrip, c.pendingSell, c.totalQuantity, c.soldQuantity, c.avgBuyRate, c.avgSellRate,
				c.percent, c.marginizedValue, c.MTM_Price, c.MTM_Amount, c.settledProfitLoss, c.unsettledProfitLoss);
	}

	@Test
	public void tabsShowExposurePositionsAndCollateralFromTheTradesAndRefresh() {
		loginAs("ahmed", "Summer2468");
		place(orderScreen("OGDC"), "Buy", "Market", "");
		place(orderScreen("OGDC"), "Buy", "Limit", "120.00");
		place(orderScreen("HBL"), "Sell", "Market", "");

		// Worked out: 500,000.00 − 12,310.00 + 11,140.00 − 12,000.00 = 486,830.00 available. The
		// collateral is the sum of the three marginized values asserted further down: 174,619.50 +
		// 174,336.00 + 533,638.50 = 882,594.00.
		ExposureTabsFragmentActivity tabs = Robolectric.buildActivity(ExposureTabsFragmentActivity.class).setup().get();
		assertEquals("Open Position", text(tabs, R.id.btnOpenPosition));
		assertEquals("Collateral", text(tabs, R.id.btnCollateral));
		// Cash 500,000 less the OGDC buy (100 @ 123.10) and the pending 100 @ 120.00, plus the HBL
		// sale (100 @ 111.40); collateral is the holdings and trades at the last price less haircuts.
		awaitExposure(tabs, "Cash Balance = 500,000.00", "Buy Value = 12,310.00", "Sell Value = 11,140.00",
				"Pending Buy Value = 12,000.00", "Available Cash = 486,830.00", "--", "Collateral Value = 882,594.00",
				"Profit / Loss = 0.00", "--");
		// The other account has no trades: its own cash, and its holdings as collateral.
		((Spinner) tabs.findViewById(R.id.spinnerAccount)).setSelection(1);
		// With no trades on the second account, Available Cash equals Cash Balance.
		awaitExposure(tabs, "Cash Balance = 125,000.50", "Buy Value = 0.00", "Sell Value = 0.00",
				"Pending Buy Value = 0.00", "Available Cash = 125,000.50", "--", "Collateral Value = 239,630.00",
				"Profit / Loss = 0.00", "--");

		tabs.findViewById(R.id.btnOpenPosition).performClick();
		// The list view only exists once the positions fragment is in place. Two rows are
		// expected, one per traded scrip.
		waitFor(() -> tabs.findViewById(R.id.listView) != null && listRows(tabs, OpenPositionBean.class).size() == 2);
		List<String> positions = new ArrayList<String>();
		for (OpenPositionBean p : listRows(tabs, OpenPositionBean.class)) {
			positions.add(position(p));
		}
		// Rows come sorted by scrip. HBL is short 100 at 111.40, so its MTM amount is −11,140.00.
		// OGDC's pending limit appears as buyPending 100 and is not included in buyTotal.
		assertEquals(List.of("HBL -100 0 0.00 0 100 111.40 0 111.40 -11,140.00 11,140.00 0.00 0.00",
				"OGDC 100 100 123.10 100 0 0.00 0 123.10 12,310.00 12,310.00 0.00 0.00"), positions);

		tabs.findViewById(R.id.btnCollateral).performClick();
		// The record count label is the signal that the collateral list has finished loading.
		waitFor(() -> text(tabs, R.id.txtRecordCount).equals("3 of 3 Records."));
		List<String> holdings = new ArrayList<String>();
		for (CollateralBean c : listRows(tabs, CollateralBean.class)) {
			holdings.add(collateral(c));
		}
		// HBL traced: 1,900 left × 111.40 = 211,660.00, and × (1 − 0.175) = 174,619.50. Profit is
		// 100 × (111.40 − 105.75) = 565.00 settled and 1,900 × 5.65 = 10,735.00 unsettled. LUCK
		// works the same way: 300 × 726.40 = 217,920.00, and × 0.80 = 174,336.00.
		assertEquals(List.of("HBL 0 2,000 100 105.75 111.40 17.50 174,619.50 111.40 211,660.00 565.00 10,735.00",
				"LUCK 0 300 0 690.00 0.00 20.00 174,336.00 726.40 217,920.00 0.00 10,920.00",
				"OGDC 0 5,100 0 110.45 0.00 15.00 533,638.50 123.10 627,810.00 0.00 64,500.00"), holdings);

		// One more 100-share market buy should lift OGDC from 5,100 to 5,200 once Refresh reloads
		// the list. Index 2 is OGDC because the rows are sorted.
		place(orderScreen("OGDC"), "Buy", "Market", "");
		tabs.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> listRows(tabs, CollateralBean.class).size() == 3 && listRows(tabs, CollateralBean.class).get(2).totalQuantity.equals("5,200"));
	}

	@Test
	public void exposureLoadsAnsweredTogetherShowEachRowOnce() {
		loginAs("ahmed", "Summer2468");
		List<Runnable> held = new ArrayList<Runnable>();
		// Background tasks are collected instead of run, so both of the screen's initial loads can
		// be answered back to back.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// Opening the tab asks twice, from its setup and from its resume.
		ExposureTabsFragmentActivity tabs = Robolectric.buildActivity(ExposureTabsFragmentActivity.class).setup().get();
		// Both held loads finish before the assertion. Exactly nine rows proves the second answer
		// replaced the rows instead of adding to them.
		runHeld(held);
		// With no trades, the collateral is the untouched holdings: 2,000 × 111.40 × 0.825 +
		// 174,336.00 + 5,000 × 123.10 × 0.85 = 183,810 + 174,336 + 523,175 = 881,321.
		assertEquals(List.of("Cash Balance = 500,000.00", "Buy Value = 0.00", "Sell Value = 0.00", "Pending Buy Value = 0.00",
				"Available Cash = 500,000.00", "--", "Collateral Value = 881,321.00", "Profit / Loss = 0.00", "--"), exposureRows(tabs));
	}

	@Test
	public void aRecreatedScreenShowsOneTabAtATime() {
		loginAs("ahmed", "Summer2468");
		// recreate() destroys the first instance and builds a new one. Only the new instance must
		// manage the fragment area.
		ExposureTabsFragmentActivity tabs = Robolectric.buildActivity(ExposureTabsFragmentActivity.class).setup().recreate().get();
		tabs.findViewById(R.id.btnOpenPosition).performClick();
		// The fragment transaction runs on the main looper, so the looper is idled before the
		// container is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) tabs.findViewById(R.id.fragment_place)).getChildCount());
		// The exposure container must be gone, not just hidden beneath the positions fragment.
		assertNull(tabs.findViewById(R.id.linearMain));
	}

	/** Waits for the failed call's message and checks that no spinner stays over the screen. */
	private static void awaitFailure() {
		waitFor(() -> dialogMessage().equals("Server is not responding. Please refresh or try again later !"));
		assertFalse(spinning());
	}

	@Test
	public void aFailedLoadClosesTheSpinnerOnExposureAndPositions() {
		loginAs("ahmed", "Summer2468");
		ExposureTabsFragmentActivity tabs = Robolectric.buildActivity(ExposureTabsFragmentActivity.class).setup().get();
		// The first load must finish before the server stops, so that only the refresh fails.
		waitFor(() -> !spinning());
		server.stop();
		tabs.findViewById(R.id.btnRefresh).performClick();
		awaitFailure();
		tabs.findViewById(R.id.btnOpenPosition).performClick();
		// Idling lets the positions fragment attach and start its own request, which also fails.
		shadowOf(Looper.getMainLooper()).idle();
		awaitFailure();
	}

	@Test
	public void leavingBeforePositionsOrCollateralArriveEndsCleanly() {
		loginAs("ahmed", "Summer2468");
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// Both list tabs go through the same steps: open, switch tab, leave, then answer.
		for (int tab : new int[] { R.id.btnOpenPosition, R.id.btnCollateral }) {
			ActivityController<ExposureTabsFragmentActivity> controller = Robolectric.buildActivity(ExposureTabsFragmentActivity.class).setup();
			// The screen's first loads are answered first, so the tab switch happens on a loaded
			// screen.
			runHeld(held);
			controller.get().findViewById(tab).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The screen is destroyed while the tab's load is still held. Running it afterwards
			// must not throw, and that is the whole check.
			controller.pause().stop().destroy();
			runHeld(held);
		}
	}
}
