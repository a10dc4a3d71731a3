package com.rensatra.eclear.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Logs.OutstandingLogActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CancelActivityTest extends StandInTestBase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toastText() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.toastText)).getText().toString();
	}

	private static void select(Spinner s, String label) {
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).equals(label)) {
				s.setSelection(i);
			}
		}
	}

	/** Places a Limit order through the order screen and returns the book's number for it. */
	private String placeLimit(String scrip, String side, String price) {
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class,
				new Intent().putExtra("Scrip", scrip).putExtra("Market", "REG")).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.marketFeedMinimumTimer));
		waitFor(() -> !text(order, R.id.txtUpperLock).equals("0"));
		select((Spinner) order.findViewById(R.id.spinnerTrade), side);
		waitFor(() -> text(order, R.id.btnTrade).equalsIgnoreCase(side));
		((EditText) order.findViewById(R.id.txtPriceInput)).setText(price);
		((EditText) order.findViewById(R.id.txtPIN)).setText("1234");
		int toasts = ShadowToast.shownToastCount();
		order.findViewById(R.id.btnTrade).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Order has been sent to Trade Server.", toastText());
		List<String> log = server.log();
		Matcher m = Pattern.compile("order (\\d+) .*").matcher(log.get(log.size() - 1));
		assertTrue(m.matches());
		return m.group(1);
	}

	/** The cancel button of the outstanding row with that order number. */
	private static View cancelButtonOf(ListView list, String orderNo) {
		View[] button = new View[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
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
		String buy = placeLimit("OGDC", "Buy", "120.00");
		placeLimit("HBL", "Sell", "115.00");

		OutstandingLogActivity outstanding = Robolectric.buildActivity(OutstandingLogActivity.class).setup().get();
		waitFor(() -> text(outstanding, R.id.txtRecordCount).equals("2 of 2 Records."));
		// The row is reached through the type filter, which gives the list a new adapter.
		select((Spinner) outstanding.findViewById(R.id.spinnerType), "Buy");
		waitFor(() -> text(outstanding, R.id.txtRecordCount).equals("1 of 2 Records."));
		cancelButtonOf((ListView) outstanding.findViewById(R.id.listView), buy).performClick();
		Intent intent = nextStarted(outstanding);
		assertEquals(CancelActivity.class.getName(), intent.getComponent().getClassName());

		CancelActivity cancel = Robolectric.buildActivity(CancelActivity.class, intent).setup().get();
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
		assertTrue(cancel.isFinishing());

		outstanding.onClickRefresh(null);
		waitFor(() -> text(outstanding, R.id.txtRecordCount).equals("1 of 1 Records."));
		assertEquals(1, ((HeaderViewListAdapter) ((ListView) outstanding.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter().getCount());

		// A second cancel of the same order is refused by the stand-in and shown as it answers.
		CancelActivity again = Robolectric.buildActivity(CancelActivity.class, intent).setup().get();
		again.onBtnCancelClick(null);
		waitFor(() -> toastText().equals("Order " + buy + " is already cancelled"));
	}
}
