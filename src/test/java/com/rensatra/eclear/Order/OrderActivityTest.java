/*
 * Drives the order screen from its entry points: the watch row on Home, a direct intent, and the
 * passcode screen's back button. It covers quote loading, validation, submission and the three
 * settings dialogs. awaitQuote advances the timers and waits for non-zero caps and index before
 * any price is checked, and submit, from the base class, returns the screen's answer text. The
 * settings dialogs are found by fragment tag and confirmed with ok, and the effects on the server
 * are checked through its log lines.
 */
package com.rensatra.eclear.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.R;
import com.rensatra.eclear.Settings.GetPassCodeActivity;
import com.rensatra.eclear.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import broker.Market;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTestBase.RealTabActivityShadow.class)
public class OrderActivityTest extends StandInTestBase {

	/** Opens Home in the main tabs, adds the scrip to the watch and presses its row's order button. */
	private Intent orderIntentFromWatchRow(String key) {
		openHome();
		((AutoCompleteTextView) home.findViewById(R.id.autoCompleteSearch)).setText(key);
		// Adding from the search box puts the key on the watch list; its row appears only after a
		// load, hence the polling wait below.
		home.onAddScripButtonClick(null);
		ListView list = (ListView) home.findViewById(android.R.id.list);
		View[] button = new View[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				// Rows are matched by joining their scrip and market cells with ":" to rebuild the
				// same key that was searched.
				if (key.equals(text(row, R.id.homeScrip) + ":" + text(row, R.id.homeMarketName))) {
					button[0] = row.findViewById(R.id.btnOrder);
					return true;
				}
			}
			return false;
		});
		button[0].performClick();
		// nextStarted returns the intent the order button started, which the test then builds
		// itself.
		return nextStarted(home);
	}

	/** Runs the screen's first index and feed polls and waits until the caps have arrived. */
	private static void awaitQuote(OrderActivity order) {
		idleFor(AppConfig.indicesMinimumTimer);
		// The wait holds while the upper lock reads 0 or the index is empty or 0.00; "|0.00"
		// matches either of the last two.
		waitFor(() -> !text(order, R.id.txtUpperLock).equals("0") && !text(order, R.id.indexValue).matches("|0.00"));
	}

	private boolean sentOrder() {
		// Every submission shows in the server log as a line starting with "order ", including a
		// refusal such as "order rejected for …".
		return server.log().stream().anyMatch(l -> l.startsWith("order "));
	}

	private static <T extends DialogFragment> T shownDialog(Activity a, String tag) {
		// The dialog fragment shows up under its tag only after the fragment transaction runs,
		// which this wait covers.
		waitFor(() -> a.getFragmentManager().findFragmentByTag(tag) != null);
		// The cast is unchecked, so the caller's type must match the fragment under that tag.
		@SuppressWarnings("unchecked")
		T d = (T) a.getFragmentManager().findFragmentByTag(tag);
		return d;
	}

	private static void ok(DialogFragment d) {
		((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the positive button's work reach the screen before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buyFromWatchRowShowsQuoteCapsAndIndexThenFillsAtLastPrice() {
		loginAs("ahmed", "Summer2468");
		Intent intent = orderIntentFromWatchRow("OGDC:REG");
		assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());

		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
		awaitQuote(order);
		assertEquals("OGDC REG", text(order, R.id.txtScrip));
		assertEquals("Oil & Gas Development Company", text(order, R.id.txtScripName));
		// Caps are close 121.45 +/- 7.5 %; the empty price took the last price.
		assertEquals("112.35", text(order, R.id.txtLowerLock));
		assertEquals("130.55", text(order, R.id.txtUpperLock));
		assertEquals("123.10", text(order, R.id.txtLastTradePrice));
		// The input holds 123.1 while the last price shows 123.10, so the price filled into the
		// input has no trailing zero.
		assertEquals("123.1", text(order, R.id.txtPriceInput));
		assertEquals("Open", text(order, R.id.marketStatus));
		// The strip shows KSE 100 from the members' last prices, and the ALLSHR volume.
		assertEquals("78,690.30", text(order, R.id.indexValue));
		assertEquals("238.13", text(order, R.id.indexChange));
		assertEquals("18.64m", text(order, R.id.marketVolume));

		// Choosing Market sends a mktorder, which the server logs at 123.10 for account 1001.
		select(order.findViewById(R.id.spinnerMarket), "Market");
		assertEquals("Order has been sent to Trade Server.", submit(order, "1234"));
		assertTrue(server.log().stream().anyMatch(l -> l.matches("order \\d+ BUY mktorder 100 OGDC:REG @ 123.10 for 1001")));
		// The clock stays short of Home's first ping-pong, whose messages its timer thread would toast.
	}

	@Test
	public void sellThroughLastPriceFillsAndRefusalsAreShown() {
		loginAs("ahmed", "Summer2468");
		OrderActivity order = openOrder("HBL");
		awaitQuote(order);
		select(order.findViewById(R.id.spinnerTrade), "Sell");
		// Changing the side relabels the trade button, so this wait confirms that the spinner's
		// choice took effect.
		waitFor(() -> text(order, R.id.btnTrade).equals("SELL"));
		// 111.00 is below HBL's last price of 111.40; after the feed poll the volume reads 100(…
		// and the last price is still 111.40.
		type(order, R.id.txtPriceInput, "111.00");
		assertEquals("Order has been sent to Trade Server.", submit(order, "1234"));
		assertTrue(server.log().stream().anyMatch(l -> l.matches("order \\d+ SEL Limit 100 HBL:REG @ 111.00 for 1001")));
		// The fill shows only after the market feed poll, so the clock is first advanced by
		// AppConfig.marketFeedMaximumTimer.
		idleFor(AppConfig.marketFeedMaximumTimer);
		waitFor(() -> text(order, R.id.txtVolume).startsWith("100("));
		assertEquals("111.40", text(order, R.id.txtLastTradePrice));

		// A wrong PIN comes back as the server's text and is logged as a rejection.
		assertEquals("Invalid PIN", submit(order, "9999"));
		assertTrue(server.log().contains("order rejected for ahmed: Invalid PIN"));
		// Closing the market through broker.Market makes the next submission, with the right PIN,
		// return the closed message.
		Market.setStatus("Closed");
		assertEquals("Market is closed.", submit(order, "1234"));
	}

	@Test
	public void endedSessionTakesTheOrderScreenBackToLogin() {
		loginAs("ahmed", "Summer2468");
		OrderActivity order = openOrder("OGDC");
		// Once the session is ended on the server, the next index poll sends the screen back to
		// login.
		server.session(Logs.SessionID).end();
		idleFor(AppConfig.indicesMinimumTimer);
		assertEquals(LoginActivity.class.getName(), nextStarted(order).getComponent().getClassName());
		// The toast and finishing show that the screen closed itself rather than only starting
		// login.
		assertEquals("Your Session has been expired.", toastText());
		assertTrue(order.isFinishing());
	}

	@Test
	public void scripTooWideForTheScreenIsFittedOnceLaidOut() {
		loginAs("ahmed", "Summer2468");
		// OGDC repeated 100 times is 400 letters, far wider than the screen.
		OrderActivity order = openOrder("OGDC".repeat(100));
		TextView scrip = (TextView) order.findViewById(R.id.txtScrip);
		assertTrue(scrip.getWidth() > 0);
		// After layout the text is shrunk to 8sp, that is 8 × scaledDensity pixels, to within
		// 0.01.
		assertEquals(8 * order.getResources().getDisplayMetrics().scaledDensity, scrip.getTextSize(), 0.01);
	}

	@Test
	public void screenRefusesMissingVolumeOrPriceAndPriceOutsideCapsWithoutSending() {
		loginAs("ahmed", "Summer2468");
		OrderActivity order = openOrder("OGDC");
		awaitQuote(order);
		type(order, R.id.txtPIN, "1234");
		// The dialog count is taken before the three presses, so any dialog they show fails the
		// final check.
		int dialogs = ShadowDialog.getShownDialogs().size();

		type(order, R.id.txtVolumeIncrementInput, "");
		order.findViewById(R.id.btnTrade).performClick();
		assertEquals("Please enter volume!", toastText());

		// The volume is restored before the price check so each refusal is tested on its own.
		type(order, R.id.txtVolumeIncrementInput, "100");
		type(order, R.id.txtPriceInput, "");
		order.findViewById(R.id.btnTrade).performClick();
		assertEquals("Please enter price!", toastText());

		// 130.56 is one cent over the 130.55 upper cap.
		type(order, R.id.txtPriceInput, "130.56");
		order.findViewById(R.id.btnTrade).performClick();
		assertEquals("Price must be in range!", toastText());

		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// None of the three presses reached the server.
		assertFalse(sentOrder());
	}

	@Test
	public void scripVolumeAndPriceSettingsChangeTheScreenAndItsSteps() {
		loginAs("ahmed", "Summer2468");
		OrderActivity order = openOrder("OGDC");
		awaitQuote(order);

		// Confirming the scrip dialog with HBL switches the scrip and name at once, while the caps
		// wait for the next feed poll.
		order.onTxtScripClick(null);
		OrderScripSettingsDialog scripDialog = shownDialog(order, "order_scrip_setting");
		scripDialog.txtScrip.setText("HBL");
		ok(scripDialog);
		assertEquals("HBL REG", text(order, R.id.txtScrip));
		assertEquals("Habib Bank Limited", text(order, R.id.txtScripName));
		idleFor(AppConfig.marketFeedMaximumTimer);
		// HBL's caps replace OGDC's, and the price input takes HBL's last price of 111.40 as
		// 111.4.
		waitFor(() -> text(order, R.id.txtUpperLock).equals("118.51"));
		assertEquals("101.99", text(order, R.id.txtLowerLock));
		assertEquals("111.4", text(order, R.id.txtPriceInput));

		order.onBtnVolumeSettingsClick(null);
		OrderVolumeSettingsDialog volumeDialog = shownDialog(order, "order_volume_setting");
		// The volume dialog opens on the screen's current volume, 100.
		assertEquals("100", volumeDialog.txtVolumeInput.getText().toString());
		volumeDialog.txtVolumeInput.setText("500");
		volumeDialog.txtVolumeIncrementInput.setText("50");
		ok(volumeDialog);
		assertEquals("500", text(order, R.id.txtVolumeIncrementInput));
		// The step set in the dialog, 50, is what plus and minus apply: 500 + 50 = 550, then back
		// to 500.
		order.onVolumePlusClick(null);
		assertEquals("550", text(order, R.id.txtVolumeIncrementInput));
		order.onVolumeMinusClick(null);
		assertEquals("500", text(order, R.id.txtVolumeIncrementInput));

		order.onBtnPriceSettings(null);
		OrderPriceSettingsDialog priceDialog = shownDialog(order, "order_price_setting");
		priceDialog.txtPriceInput.setText("0.05");
		ok(priceDialog);
		// With a price step of 0.05, 111.40 + 0.05 = 111.45, and two steps down give 111.35.
		type(order, R.id.txtPriceInput, "111.40");
		order.onPricePlusClick(null);
		assertEquals("111.45", text(order, R.id.txtPriceInput));
		order.onPriceMinusClick(null);
		order.onPriceMinusClick(null);
		assertEquals("111.35", text(order, R.id.txtPriceInput));

		// The volume and its step are kept for the next order screen.
		OrderActivity next = openOrder("OGDC");
		// The new screen opens on 500 and steps by 50, so both values come from the kept settings.
		assertEquals("500", text(next, R.id.txtVolumeIncrementInput));
		next.onVolumePlusClick(null);
		assertEquals("550", text(next, R.id.txtVolumeIncrementInput));
	}

	@Test
	public void settingsThatAreNoNumberAreNotSaved() {
		loginAs("ahmed", "Summer2468");
		OrderActivity order = openOrder("OGDC");
		order.onBtnVolumeSettingsClick(null);
		OrderVolumeSettingsDialog volumeDialog = shownDialog(order, "order_volume_setting");
		volumeDialog.txtVolumeInput.setText("500");
		// With an empty step the volume dialog saves nothing, so the 500 beside it is dropped too;
		// an empty price step is not saved either.
		volumeDialog.txtVolumeIncrementInput.setText("");
		ok(volumeDialog);
		order.onBtnPriceSettings(null);
		OrderPriceSettingsDialog priceDialog = shownDialog(order, "order_price_setting");
		priceDialog.txtPriceInput.setText("");
		ok(priceDialog);

		OrderActivity next = openOrder("OGDC");
		// The next screen shows the starting volume of 100 and the price step of 0.01.
		assertEquals("100", text(next, R.id.txtVolumeIncrementInput));
		next.onBtnPriceSettings(null);
		assertEquals("0.01", ((OrderPriceSettingsDialog) shownDialog(next, "order_price_setting")).txtPriceInput.getText().toString());
	}

	@Test
	public void settingsDialogsComeBackWithTheScreenAndStillApply() {
		loginAs("ahmed", "Summer2468");
		ActivityController<OrderActivity> screen = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("Scrip", "OGDC").putExtra("Market", "REG")).setup();
		screen.get().onBtnPriceSettings(null);
		shownDialog(screen.get(), "order_price_setting");
		// Recreating the activity while the dialog is up must bring the dialog back under the same
		// tag.
		screen.recreate();
		OrderPriceSettingsDialog priceDialog = shownDialog(screen.get(), "order_price_setting");
		priceDialog.txtPriceInput.setText("0.05");
		// The restored dialog still reaches the new screen: a 0.05 step takes 111.40 to 111.45.
		ok(priceDialog);
		type(screen.get(), R.id.txtPriceInput, "111.40");
		screen.get().onPricePlusClick(null);
		assertEquals("111.45", text(screen.get(), R.id.txtPriceInput));

		screen.get().onTxtScripClick(null);
		shownDialog(screen.get(), "order_scrip_setting");
		screen.recreate();
		OrderScripSettingsDialog scripDialog = shownDialog(screen.get(), "order_scrip_setting");
		// The restored scrip dialog opens on the screen's scrip and market.
		assertEquals("OGDC", scripDialog.txtScrip.getText().toString());
		assertEquals("REG", scripDialog.spinnerMarket.getSelectedItem());
		scripDialog.txtScrip.setText("HBL");
		ok(scripDialog);
		assertEquals("HBL REG", text(screen.get(), R.id.txtScrip));
	}

	@Test
	public void forgotPinOpensPassCodeScreenWhichReturnsToTheSameScrip() {
		loginAs("ahmed", "Summer2468");
		OrderActivity order = openOrder("HBL");
		// Forgot PIN starts the passcode screen and finishes the order screen.
		order.findViewById(R.id.btnForgotPIN).performClick();
		Intent passCode = nextStarted(order);
		assertEquals(GetPassCodeActivity.class.getName(), passCode.getComponent().getClassName());
		assertTrue(order.isFinishing());

		GetPassCodeActivity screen = Robolectric.buildActivity(GetPassCodeActivity.class, passCode).setup().get();
		screen.findViewById(R.id.getPassCodeBack).performClick();
		// The intent the back button starts opens an order screen on HBL again.
		Intent back = nextStarted(screen);
		assertEquals(OrderActivity.class.getName(), back.getComponent().getClassName());
		OrderActivity again = Robolectric.buildActivity(OrderActivity.class, back).setup().get();
		assertEquals("HBL REG", text(again, R.id.txtScrip));
	}
}
