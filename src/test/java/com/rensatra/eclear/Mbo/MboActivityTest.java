package com.rensatra.eclear.Mbo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import broker.Handshake;

@RunWith(RobolectricTestRunner.class)
public class MboActivityTest extends StandInTestBase {

	private static boolean filtered(AutoCompleteTextView box, String prefix) {
		ListAdapter a = box.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (!a.getItem(i).toString().startsWith(prefix))
				return false;
		return a.getCount() > 0;
	}

	/** Types the scrip into the search box and picks "SCRIP:MARKET" from the suggestions it drops down. */
	private static void pick(MboActivity mbo, String scripAndMarket) {
		final AutoCompleteTextView box = (AutoCompleteTextView) mbo.findViewById(R.id.autoCompleteScrip);
		final String scrip = scripAndMarket.substring(0, scripAndMarket.indexOf(':'));
		box.requestFocus();
		box.setText(scrip);
		waitFor(() -> filtered(box, scrip));
		box.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < box.getAdapter().getCount(); i++)
			if (box.getAdapter().getItem(i).equals(scripAndMarket))
				box.setListSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		box.performCompletion();
	}

	private static String text(MboActivity mbo, String name) {
		int id = mbo.getResources().getIdentifier(name, "id", mbo.getPackageName());
		return ((TextView) mbo.findViewById(id)).getText().toString();
	}

	/** One column of the grid, rows 0 to 9, e.g. column(mbo, "txtBP") for the buy prices. */
	private static List<String> column(MboActivity mbo, String prefix) {
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < 10; i++)
			cells.add(text(mbo, prefix + i));
		return cells;
	}

	private MboActivity openAndPick(String scripAndMarket) {
		loginAs("ahmed", "Summer2468");
		final MboActivity mbo = Robolectric.buildActivity(MboActivity.class).setup().get();
		pick(mbo, scripAndMarket);
		waitFor(() -> text(mbo, "txtBP0").length() > 0 && text(mbo, "txtUpperCap").length() > 0);
		return mbo;
	}

	/** Sends a Limit order of ahmed's account 1001 for OGDC:REG, as another terminal of the same session would. */
	private void placeLimit(String side, long volume, String price) throws Exception {
		Handshake h = server.session(Logs.SessionID).handshake;
		String[][] params = { { "userid", h.encrypt("ahmed") }, { "orderno", h.encrypt("1") }, { "account", "1001" },
				{ "buysell", h.encrypt(side) }, { "market", h.encrypt("REG") }, { "order", h.encrypt("Limit") },
				{ "volume", h.encrypt("" + volume) }, { "scrip", h.encrypt("OGDC") }, { "price", h.encrypt(price) },
				{ "pin", h.encrypt("1234") }, { "limitprice", h.encrypt("0") }, { "SESSION_ID", Logs.SessionID },
				{ "GUID", h.encrypt(h.guid) } };
		StringBuilder query = new StringBuilder();
		for (String[] p : params)
			query.append(query.length() == 0 ? "" : "&").append(p[0]).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "OrderPlain?" + query).openConnection();
		c.setRequestMethod("POST");
		try (InputStream in = c.getInputStream()) {
			assertEquals("Order has been sent to Trade Server.", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void pickedScripShowsCapsAndItsOrdersBestFirst() {
		MboActivity mbo = openAndPick("OGDC:REG");
		assertEquals("OGDC", text(mbo, "autoCompleteScrip"));
		assertEquals("REG", text(mbo, "txtMarket"));
		assertEquals("Oil & Gas Development Company", text(mbo, "txtCompanyName"));
		// The day's caps are the close 121.45 +/- 7.5 %.
		assertEquals("112.35", text(mbo, "txtLowerLock"));
		assertEquals("130.55", text(mbo, "txtUpperCap"));
		// The house's orders around the last price 123.10, one row an order.
		assertEquals(Arrays.asList("122.98", "122.86", "122.86", "122.74", "122.74", "122.74", "", "", "", ""), column(mbo, "txtBP"));
		assertEquals(Arrays.asList("1,000", "1,500", "2,000", "2,000", "2,500", "3,000", "", "", "", ""), column(mbo, "txtBV"));
		assertEquals(Arrays.asList("123.22", "123.34", "123.34", "123.46", "123.46", "123.46", "", "", "", ""), column(mbo, "txtSP"));
		assertEquals(Arrays.asList("1,000", "1,500", "2,500", "2,000", "3,000", "4,000", "", "", "", ""), column(mbo, "txtSV"));
		assertEquals(Arrays.asList("", "", "", "", "", "", "", "", "", ""), column(mbo, "txtBF"));
		assertEquals("12,000", text(mbo, "txtBuyTotalVolume"));
		assertEquals("122.80", text(mbo, "txtBuyAveragePrice"));
		assertEquals("14,000", text(mbo, "txtSellTotalVolume"));
		assertEquals("123.41", text(mbo, "txtSellAveragePrice"));
	}

	@Test
	public void ownNewOrdersShowFlaggedOnTheNextPollTenASideAtMost() throws Exception {
		final MboActivity mbo = openAndPick("OGDC:REG");
		for (int i = 0; i < 6; i++)
			placeLimit("BUY", 100, "123.00");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.mboMaximumTimer));
		waitFor(() -> text(mbo, "txtBP0").equals("123.00"));
		assertEquals(Arrays.asList("123.00", "123.00", "123.00", "123.00", "123.00", "123.00", "122.98", "122.86", "122.86", "122.74"),
				column(mbo, "txtBP"));
		assertEquals(Arrays.asList("Y", "Y", "Y", "Y", "Y", "Y", "", "", "", ""), column(mbo, "txtBF"));
		assertEquals("7,100", text(mbo, "txtBuyTotalVolume"));
		assertEquals("14,000", text(mbo, "txtSellTotalVolume"));
	}

	@Test
	public void pickingAnotherScripSwitchesTheBookAndKeepsTheScripList() {
		final MboActivity mbo = openAndPick("OGDC:REG");
		pick(mbo, "HBL:REG");
		waitFor(() -> text(mbo, "txtBP0").equals("111.29"));
		assertEquals("Habib Bank Limited", text(mbo, "txtCompanyName"));
		assertEquals("101.99", text(mbo, "txtLowerLock"));
		assertEquals("OGDC", Logs.allScripBean.get("OGDC:REG").getScrip());
		assertEquals("HBL", Logs.allScripBean.get("HBL:REG").getScrip());
	}
}
