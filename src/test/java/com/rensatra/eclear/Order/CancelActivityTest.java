/*
 * Cancels a resting order from its row in the outstanding log and follows it through the cancel
 * screen and back to the log. cancelButtonOf finds the row by order number once the filtered list
 * has laid it out. The intent that click starts builds CancelActivity, whose fields, toast and
 * finishing are checked before the log is refreshed. A second cancel with the same intent checks
 * how a refused cancel is shown.
 */
package com.rensatra.eclear.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.eclear.Beans.LogsBean;
import com.rensatra.eclear.Logs.OutstandingLogActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CancelActivityTest extends StandInTestBase {

	/** The cancel button of the outstanding row with that order number. */
	private static View cancelButtonOf(ListView list, String orderNo) {
		// A one-element array carries the button out of the lambda, which cannot assign a local
		// variable.
		View[] button = new View[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				// The null check skips any child that has no order-number view.
				TextView no = (TextView) list.getChildAt(i).findViewById(R.id.txtOrderNo);
				if (no != null && no.getText().toString().equals(orderNo)) {
					button[0] = list.getChildAt(i).findViewById(R.id.btnCancel);
					return true;
				}
			}
			return false;
		});
		return button[0];
	}

	@Test
	public void cancelFromOutstandingRowTakesTheOrderOffTheBook() {
		loginAs("ahmed", "Summer2468");
		// Both limit orders are priced away from the last prices so that they rest, and the log
		// starts with two rows.
		String buy = place(orderScreen("OGDC"), "Buy", "Limit", "120.00");
		place(orderScreen("HBL"), "Sell", "Limit", "115.00");

		OutstandingLogActivity outstanding = Robolectric.buildActivity(OutstandingLogActivity.class).setup().get();
		waitFor(() -> text(outstanding, R.id.txtRecordCount).equals("2 of 2 Records."));
		// The row is reached through the type filter, which gives the list a new adapter.
		select(outstanding.findViewById(R.id.spinnerType), "Buy");
		waitFor(() -> text(outstanding, R.id.txtRecordCount).equals("1 of 2 Records."));
		cancelButtonOf((ListView) outstanding.findViewById(R.id.listView), buy).performClick();
		// nextStarted gives the intent the cancel button started, which is checked to name
		// CancelActivity and then reused to build it.
		Intent intent = nextStarted(outstanding);
		assertEquals(CancelActivity.class.getName(), intent.getComponent().getClassName());

		CancelActivity cancel = Robolectric.buildActivity(CancelActivity.class, intent).setup().get();
		// The cancel screen fills its fields after a load, so the wait on the scrip comes before
		// the other checks.
		waitFor(() -> text(cancel, R.id.txtScrip).equals("OGDC"));
		assertEquals(buy, text(cancel, R.id.txtOrderNo));
		assertEquals("Buy", text(cancel, R.id.txtBuySell));
		assertEquals("REG", text(cancel, R.id.txtMarket));
		assertEquals("Limit", text(cancel, R.id.txtOrderType));
		assertEquals("100", text(cancel, R.id.txtVolume));
		assertEquals("120.00", text(cancel, R.id.txtPrice));
		assertEquals("1001", text(cancel, R.id.txtAccount));

		cancel.onBtnCancelClick(null);
		waitFor(() -> toastText().equals("Order " + buy + " has been cancelled."));
		// The screen has finished by the time the confirmation toast appears.
		assertTrue(cancel.isFinishing());

		// The Buy filter stays on after the refresh; the one order left is HBL's sell.
		outstanding.onClickRefresh(null);
		waitFor(() -> text(outstanding, R.id.txtRecordCount).equals("0 of 1 Records."));
		select(outstanding.findViewById(R.id.spinnerType), "All");
		waitFor(() -> text(outstanding, R.id.txtRecordCount).equals("1 of 1 Records."));
		// Back on All, the single remaining row is HBL's sell.
		assertEquals(1, listRows(outstanding, LogsBean.class).size());

		// A second cancel of the same order is refused by the stand-in and shown as it answers.
		CancelActivity again = Robolectric.buildActivity(CancelActivity.class, intent).setup().get();
		again.onBtnCancelClick(null);
		waitFor(() -> toastText().equals("Order " + buy + " is already cancelled"));
	}
}
