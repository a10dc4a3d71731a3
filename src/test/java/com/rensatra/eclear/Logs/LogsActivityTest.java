/*
 * Drives the trade, outstanding and activity log screens against the test server after orders are
 * placed, checking the record footer, row fields, paging, filters and failure handling. Each
 * screen is reached through openLog, which clicks the Logs tab's item and returns the screen that
 * click started. Rows load off the main thread, so awaitCount blocks until the footer text settles
 * before any row is read. The footer reads "shown of total Records.", so a filter lowers only the
 * first number, and an empty result has a footer of its own.
 */
package com.rensatra.eclear.Logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.rensatra.eclear.Beans.LogsBean;
import com.rensatra.eclear.Order.CancelActivity;
import com.rensatra.eclear.Order.OrderActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LogsActivityTest extends StandInTestBase {

	/** Opens the Logs tab and the log behind the item with that id. */
	private static <T extends Activity> T openLog(int item, Class<T> screen) {
		// As on a phone, the lists are used by touch: out of touch mode a list keeps a selection
		// that can carry it to its end, which would page in more rows before any scrolling.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// Setup runs the Logs tab through its lifecycle so its items are laid out and can be
		// clicked.
		LogsActivity logs = Robolectric.buildActivity(LogsActivity.class).setup().get();
		logs.findViewById(item).performClick();
		// openStarted, from the base class, gives back the screen of the requested class for the
		// intent the click started.
		return openStarted(logs, screen);
	}

	private static void awaitCount(Activity a, String footer) {
		// The footer is compared in full, so a caller waiting for "16 of 16 Records." does not
		// stop at the first page's "15 of 16 Records.".
		waitFor(() -> text(a, R.id.txtRecordCount).equals(footer));
	}

	private static void filterScrip(Activity a, String scrip) {
		AutoCompleteTextView box = (AutoCompleteTextView) a.findViewById(R.id.autoCompleteScrip);
		box.setText(scrip);
		// An Enter key-up is dispatched after the text is set, as a user would confirm the entry;
		// callers then wait on the footer rather than on the box.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Waits for the failed call's message and checks that no spinner stays over the screen. */
	private static void awaitFailure() {
		waitFor(() -> dialogMessage().equals("Server is not responding. Please refresh or try again later !"));
		// This is checked after the message appears, so a spinner that is dismissed only on
		// success would still be showing here.
		assertFalse(spinning());
	}

	/** Filters the first page by OGDC, scrolls to its end so the next page loads, and checks that page is filtered too. */
	private static void filterThenPage(Activity log) {
		filterScrip(log, "OGDC");
		// The footer before scrolling is kept so the wait below ends only once the next page has
		// changed it.
		String firstPage = text(log, R.id.txtRecordCount);
		ListView list = (ListView) log.findViewById(R.id.listView);
		// Selecting the last row reaches the list's end, which is what makes the screen page in
		// more rows.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> !text(log, R.id.txtRecordCount).equals(firstPage));
		// Each row, from the first page and the new one alike, must still be OGDC, so a filter
		// dropped by the page load fails here.
		for (LogsBean b : listRows(log, LogsBean.class)) {
			assertEquals("OGDC", b.scrip);
		}
	}

	@Test
	public void tradeLogShowsPagesOfFifteenWithTotalLoadsMoreOnScrollAndFilters() {
		loginAs("ahmed", "Summer2468");
		// Ten OGDC buys and six HBL sells at market give sixteen trades, one more than the
		// fifteen-row first page.
		OrderActivity ogdc = orderScreen("OGDC");
		for (int i = 0; i < 10; i++) {
			place(ogdc, "Buy", "Market", "");
		}
		OrderActivity hbl = orderScreen("HBL");
		for (int i = 0; i < 6; i++) {
			place(hbl, "Sell", "Market", "");
		}

		TradeLogActivity log = openLog(R.id.txtTradeLog, TradeLogActivity.class);
		awaitCount(log, "15 of 16 Records.");
		// Rows come newest first, so row 0 is the last HBL sell: 100 shares at 111.40 give the
		// value 11,140.00, fully filled with 0 left.
		LogsBean newest = listRows(log, LogsBean.class).get(0);
		assertEquals("HBL", newest.scrip);
		assertEquals("Sell", newest.type);
		assertEquals("111.40", newest.price);
		assertEquals("11,140.00", newest.value);
		assertEquals("100", newest.fill);
		assertEquals("0", newest.remaining);

		ListView list = (ListView) log.findViewById(R.id.listView);
		// Scrolling to the end pulls in the sixteenth row, and index 15 is the oldest trade, an
		// OGDC buy.
		list.setSelection(list.getCount() - 1);
		awaitCount(log, "16 of 16 Records.");
		assertEquals("OGDC", listRows(log, LogsBean.class).get(15).scrip);

		// The Sell type keeps the six HBL sells; back on All, all sixteen return.
		select(log.findViewById(R.id.spinnerType), "Sell");
		awaitCount(log, "6 of 16 Records.");
		select(log.findViewById(R.id.spinnerType), "All");
		awaitCount(log, "16 of 16 Records.");
		// Lowercase "ogd" still matches the ten OGDC trades, so the scrip filter ignores case and
		// takes a leading part of the name.
		filterScrip(log, "ogd");
		awaitCount(log, "10 of 16 Records.");

		// No trade belongs to account 1002, and the empty result shows "0 Record." without the
		// "of" count.
		select(log.findViewById(R.id.spinnerAccount), "1002");
		awaitCount(log, "0 Record.");
	}

	@Test
	public void outstandingLogShowsOnlyWhatIsLeftInTheBook() {
		loginAs("ahmed", "Summer2468");
		// The market buy fills at once, so only the 120.00 buy and the 115.00 sell, priced away
		// from the last prices, stay outstanding.
		place(orderScreen("OGDC"), "Buy", "Market", "");
		String resting = place(orderScreen("OGDC"), "Buy", "Limit", "120.00");
		String sell = place(orderScreen("HBL"), "Sell", "Limit", "115.00");

		OutstandingLogActivity log = openLog(R.id.txtOutstandingLog, OutstandingLogActivity.class);
		awaitCount(log, "2 of 2 Records.");
		// Newest first: the HBL sell placed last is row 0, with all 100 shares remaining.
		LogsBean first = listRows(log, LogsBean.class).get(0);
		assertEquals(sell, first.orderNo);
		assertEquals("Sell", first.type);
		assertEquals("115.00", first.price);
		assertEquals("100", first.remaining);
		assertEquals(resting, listRows(log, LogsBean.class).get(1).orderNo);

		filterScrip(log, "OGDC");
		awaitCount(log, "1 of 2 Records.");
		assertEquals(resting, listRows(log, LogsBean.class).get(0).orderNo);
		// The scrip box is cleared before Sell is chosen, so the 1 of 2 below comes from the type
		// filter alone.
		filterScrip(log, "");
		select(log.findViewById(R.id.spinnerType), "Sell");
		awaitCount(log, "1 of 2 Records.");
		assertEquals(sell, listRows(log, LogsBean.class).get(0).orderNo);
	}

	@Test
	public void activityLogListsEachOrderEventNewestFirst() {
		loginAs("ahmed", "Summer2468");
		// Two orders and one cancel give four events: each order's New, the buy's Executed and the
		// sell's Cancelled.
		String bought = place(orderScreen("OGDC"), "Buy", "Market", "");
		String sell = place(orderScreen("HBL"), "Sell", "Limit", "115.00");
		CancelActivity cancel = Robolectric.buildActivity(CancelActivity.class,
				new Intent().putExtra("OrderNumber", sell)).setup().get();
		cancel.onBtnCancelClick(null);
		// Waiting for the cancel screen to finish keeps the log from opening before the cancel
		// completes.
		waitFor(cancel::isFinishing);

		ActivityLogActivity log = openLog(R.id.txtActivityLog, ActivityLogActivity.class);
		awaitCount(log, "4 of 4 Records.");
		List<String> events = new ArrayList<String>();
		// Each row is flattened to one string so the whole event order is checked in a single
		// comparison; the executed buy shows 100 traded and 0 remaining.
		for (LogsBean b : listRows(log, LogsBean.class)) {
			events.add(b.orderNo + " " + b.scrip + " " + b.type + " " + b.action + " " + b.price + " " + b.traded + " " + b.remaining);
		}
		assertEquals(List.of(sell + " HBL Sell Cancelled 115.00 0 100", sell + " HBL Sell New 115.00 0 100",
				bought + " OGDC Buy Executed 123.10 100 0", bought + " OGDC Buy New 123.10 0 100"), events);

		select(log.findViewById(R.id.spinnerType), "Buy");
		awaitCount(log, "2 of 4 Records.");
		// The Buy type and HBL scrip filters combine, and there is no HBL buy, so the footer reads
		// 0 of 4 rather than the empty-result text.
		filterScrip(log, "HBL");
		awaitCount(log, "0 of 4 Records.");
	}

	@Test
	public void aFailedLoadClosesEachLogsSpinner() {
		loginAs("ahmed", "Summer2468");
		// One filled buy and one resting sell give one trade, one outstanding order and three
		// activity events.
		place(orderScreen("OGDC"), "Buy", "Market", "");
		place(orderScreen("HBL"), "Sell", "Limit", "115.00");
		TradeLogActivity trade = openLog(R.id.txtTradeLog, TradeLogActivity.class);
		awaitCount(trade, "1 of 1 Records.");
		OutstandingLogActivity outstanding = openLog(R.id.txtOutstandingLog, OutstandingLogActivity.class);
		awaitCount(outstanding, "1 of 1 Records.");
		ActivityLogActivity activity = openLog(R.id.txtActivityLog, ActivityLogActivity.class);
		awaitCount(activity, "3 of 3 Records.");

		// With the server down, each screen's refresh must end in the error message with no
		// spinner left up; the three are checked one after another so each failure is seen on its
		// own.
		server.stop();
		trade.onClickRefresh(null);
		awaitFailure();
		outstanding.onClickRefresh(null);
		awaitFailure();
		activity.onClickRefresh(null);
		awaitFailure();
	}

	@Test
	public void aFilterStaysOnTheNextPage() throws Exception {
		loginAs("ahmed", "Summer2468");
		// Eight market orders a side give 16 trades, and eight limit orders a side priced off the
		// last prices give 16 outstanding; the activity log gets 16 × 2 events for the filled
		// orders plus 16 New events for the resting ones, 48 in all.
		for (int i = 0; i < 8; i++) {
			sendOrder("OGDC", "BUY", "mktorder", 100, "0");
			sendOrder("HBL", "SEL", "mktorder", 100, "0");
		}
		for (int i = 0; i < 8; i++) {
			sendOrder("OGDC", "BUY", "Limit", 100, "120.00");
			sendOrder("HBL", "SEL", "Limit", 100, "115.00");
		}

		TradeLogActivity trade = openLog(R.id.txtTradeLog, TradeLogActivity.class);
		awaitCount(trade, "15 of 16 Records.");
		filterThenPage(trade);
		OutstandingLogActivity outstanding = openLog(R.id.txtOutstandingLog, OutstandingLogActivity.class);
		awaitCount(outstanding, "15 of 16 Records.");
		filterThenPage(outstanding);
		ActivityLogActivity activity = openLog(R.id.txtActivityLog, ActivityLogActivity.class);
		awaitCount(activity, "15 of 48 Records.");
		filterThenPage(activity);
	}

	@Test
	public void aLogResumedBeforeItsPageArrivesListsEachRowOnce() {
		loginAs("ahmed", "Summer2468");
		place(orderScreen("OGDC"), "Buy", "Market", "");
		place(orderScreen("HBL"), "Sell", "Limit", "115.00");
		// Runnables handed to the AsyncTask executor are collected instead of run, so each
		// screen's load is still pending when the screen is paused and resumed.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);

		List<String> counts = new ArrayList<String>();
		for (Class<? extends Activity> screen : List.of(TradeLogActivity.class, OutstandingLogActivity.class, ActivityLogActivity.class)) {
			// Pause and resume come while the first load is still held, which is the window in
			// which a second load can be queued.
			Activity log = Robolectric.buildActivity(screen).setup().pause().resume().get();
			// runHeld, from the base class, is handed the collected tasks; the footers must then
			// match a single load's counts: 1 trade, 1 outstanding order and 3 events.
			runHeld(held);
			counts.add(text(log, R.id.txtRecordCount));
		}
		assertEquals(List.of("1 of 1 Records.", "1 of 1 Records.", "3 of 3 Records."), counts);
	}
}
