package com.rensatra.eclear.Mbp;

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
public class MbpActivityTest extends StandInTestBase {

	private static boolean filtered(AutoCompleteTextView box, String prefix) {
		ListAdapter a = box.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (!a.getItem(i).toString().startsWith(prefix))
				return false;
		return a.getCount() > 0;
	}

	/** Types the scrip into the search box and picks "SCRIP:MARKET" from the suggestions it drops down. */
	private static void pick(MbpActivity mbp, String scripAndMarket) {
		final AutoCompleteTextView box = (AutoCompleteTextView) mbp.findViewById(R.id.autoCompleteScrip);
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

	private static String text(MbpActivity mbp, String name) {
		int id = mbp.getResources().getIdentifier(name, "id", mbp.getPackageName());
		return ((TextView) mbp.findViewById(id)).getText().toString();
	}

	/** One column of the grid, rows 0 to 9: txtBF order count, txtBV volume, txtBP price (txtS* the sell side). */
	private static List<String> column(MbpActivity mbp, String prefix) {
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < 10; i++)
			cells.add(text(mbp, prefix + i));
		return cells;
	}

	private MbpActivity openAndPick(String scripAndMarket) {
		loginAs("ahmed", "Summer2468");
		final MbpActivity mbp = Robolectric.buildActivity(MbpActivity.class).setup().get();
		pick(mbp, scripAndMarket);
		waitFor(() -> text(mbp, "txtBP0").length() > 0 && text(mbp, "txtUpperCap").length() > 0);
		return mbp;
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
	public void pickedScripShowsCapsAndItsBookByPrice() {
		MbpActivity mbp = openAndPick("OGDC:REG");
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
		assertEquals("12,000", text(mbp, "txtBuyTotalVolume"));
		assertEquals("122.80", text(mbp, "txtBuyAveragePrice"));
		assertEquals("14,000", text(mbp, "txtSellTotalVolume"));
		assertEquals("123.41", text(mbp, "txtSellAveragePrice"));
	}

	@Test
	public void newOrdersJoinTheirPriceOnTheNextPollTenPricesASideAtMost() throws Exception {
		final MbpActivity mbp = openAndPick("OGDC:REG");
		placeLimit("BUY", 100, "123.07");
		for (int cents = 7; cents >= 0; cents--)
			placeLimit("BUY", 100, "123.0" + cents);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.mbpMaximumTimer));
		waitFor(() -> text(mbp, "txtBP0").equals("123.07"));
		assertEquals(Arrays.asList("2", "1", "1", "1", "1", "1", "1", "1", "1", "2"), column(mbp, "txtBF"));
		assertEquals(Arrays.asList("200", "100", "100", "100", "100", "100", "100", "100", "1,000", "3,500"), column(mbp, "txtBV"));
		assertEquals(Arrays.asList("123.07", "123.06", "123.05", "123.04", "123.03", "123.02", "123.01", "123.00", "122.98", "122.86"),
				column(mbp, "txtBP"));
		assertEquals("5,400", text(mbp, "txtBuyTotalVolume"));
	}

	@Test
	public void pickingAnotherScripSwitchesTheBookAndKeepsTheScripList() {
		final MbpActivity mbp = openAndPick("OGDC:REG");
		pick(mbp, "HBL:REG");
		waitFor(() -> text(mbp, "txtBP0").equals("111.29"));
		assertEquals("Habib Bank Limited", text(mbp, "txtCompanyName"));
		assertEquals("OGDC", Logs.allScripBean.get("OGDC:REG").getScrip());
		assertEquals("HBL", Logs.allScripBean.get("HBL:REG").getScrip());
	}
}
