package com.rensatra.eclear.Watches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.eclear.Component.MainTabActivity;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.Profile.HomeActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import broker.Server;

/** The Watches tab: the top movers list with its feed, and the ETF INAV list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTestBase.RealTabActivityShadow.class, qualifiers = "h4000dp")
public class TopMoverActivityTest extends StandInTestBase {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private HomeActivity home;

	/** A new process: Home has not loaded a list yet, and no scrip is listed or queued. */
	@Before
	public void freshProcess() {
		ReflectionHelpers.setStaticField(HomeActivity.class, "isLoadFormDB", false);
		Logs.userSubscribeList.clear();
		Logs.tempUserList.clear();
	}

	/** Home's message timer runs until a logout; end it so it does not outlive the test. */
	@After
	public void closeHome() {
		if (home != null && !home.isFinishing()) {
			home.logout();
		}
	}

	private static void tick(BooleanSupplier condition) {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? "" : text(toast.getView(), R.id.toastText);
	}

	private static List<String> column(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i), id));
		}
		return texts;
	}

	private static View row(ListView list, String scrip) {
		int i = column(list, R.id.txtScrip).indexOf(scrip);
		return i < 0 ? null : list.getChildAt(i);
	}

	private static void tap(ListView list, String scrip) {
		int i = column(list, R.id.txtScrip).indexOf(scrip);
		list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
	}

	private static Intent tabIntent(TabHost host, String tag) {
		return shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
	}

	private TabHost openMainTabs() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		waitFor(() -> MainTabActivity.mTabHost == main.getTabHost() && shadowOf(main.getTabHost()).getSpecByTag("Watches") != null);
		return main.getTabHost();
	}

	/** Opens the Watches tab and taps its button; returns the screen that opens. */
	private <T extends android.app.Activity> T openFromWatches(TabHost tabs, int button, Class<T> screen) {
		TopMoverActivity watches = Robolectric.buildActivity(TopMoverActivity.class, tabIntent(tabs, "Watches")).setup().get();
		watches.findViewById(button).performClick();
		return Robolectric.buildActivity(screen, nextStarted(watches)).setup().get();
	}

	/** The user buys at market through the stand-in's order call, as the order screen sends it. */
	private void buyAtMarket(String scrip, long volume) throws Exception {
		Utilities u = new Utilities();
		StringBuilder call = new StringBuilder(server.url() + "OrderPlain?abc=1&userid=" + Logs.UserNameEncrypt
				+ "&usercode=" + Logs.UserCodeEncrypt + "&account=1001&SESSION_ID=" + Logs.SessionID);
		String[][] encrypted = { { "orderno", "1" }, { "buysell", "BUY" }, { "market", "REG" }, { "order", "mktorder" },
				{ "volume", "" + volume }, { "scrip", scrip }, { "price", "0" }, { "pin", "1234" }, { "limitprice", "0" },
				{ "exchange", "KSE" }, { "GUID", Logs.GUID } };
		for (String[] p : encrypted) {
			call.append('&').append(p[0]).append('=').append(URLEncoder.encode(u.Encrypt(p[1]), "UTF-8"));
		}
		try (InputStream in = new URL(call.toString()).openStream()) {
			assertEquals("Order has been sent to Trade Server.", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void volumeLeadersAreListedWithTheirFeedAndATappedOneGoesToTheMarketWatch() throws Exception {
		loginAs("ahmed", "Summer2468");
		TabHost tabs = openMainTabs();
		ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class, tabIntent(tabs, "Home")).setup();
		home = homeController.get();
		tick(() -> Logs.userSubscribeList.size() == 3);
		homeController.pause().stop();

		Top_Mover_Watch_Activity movers = openFromWatches(tabs, R.id.btnVolumeLeaders, Top_Mover_Watch_Activity.class);
		assertEquals("Volume Leaders", text(movers.getWindow().getDecorView(), R.id.watchesSubTitle));
		ListView list = movers.findViewById(android.R.id.list);
		tick(() -> list.getChildCount() == 10);
		// The ten most traded scrips of stubs/data/scrips.txt, most traded first.
		assertEquals(Arrays.asList("TRG", "OGDC", "DGKC", "PPL", "HUBC", "HBL", "FFC", "PSO", "MEBL", "EFERT"),
				column(list, R.id.txtScrip));
		View trg = row(list, "TRG");
		assertEquals("TRG Pakistan Limited", text(trg, R.id.watchScripName));
		assertEquals("70.40", text(trg, R.id.txtLastTradePrice));
		assertEquals("1.45 (2.02%)", text(trg, R.id.txtChange));
		assertTrue(text(trg, R.id.txtVolume).startsWith("3.25m"));

		// A trade of 100,000 TRG reaches the list through the feed it subscribed.
		buyAtMarket("TRG", 100000);
		tick(() -> text(row(list, "TRG"), R.id.txtVolume).startsWith("3.35m"));

		tap(list, "PPL");
		assertEquals("PPL added to your Profile!", toastText());
		tap(list, "TRG");
		assertEquals("TRG already exists in Profile!", toastText());

		movers.bnBtnBackClick(null);
		homeController.restart().resume();
		tick(() -> Logs.userSubscribeList.contains("PPL:REG"));
		assertEquals(Arrays.asList("TRG:REG", "OGDC:REG", "DGKC:REG", "PPL:REG"), Logs.userSubscribeList);
	}

	@Test
	public void etfInavListShowsTheStandInsEtfs() {
		loginAs("ahmed", "Summer2468");
		ETFindicesActivity etf = openFromWatches(openMainTabs(), R.id.btnINAV, ETFindicesActivity.class);
		ListView list = etf.findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 3);
		assertEquals(Arrays.asList("MZNPETF", "NBPGETF", "UBLPETF"), column(list, R.id.txtScrip));
		// MZNPETF's NAV 9.92 moved with KMI30 (base 121,604.90, now 122,065.20 over stubs/data).
		View first = list.getChildAt(0);
		assertEquals("INAV : 9.9575", text(first, R.id.txt_inav));
		assertEquals("Trd Vol : 120000", text(first, R.id.txtVolume));
		assertEquals("Last Trd Price : 9.91", text(first, R.id.txtLastTradePrice));
	}

	@Test
	public void etfInavListWithNoEtfsSaysNoRecords() throws Exception {
		// A stand-in whose data has no ETF.
		Path data = temp.getRoot().toPath();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/data"))) {
			for (Path f : files) {
				Files.copy(f, data.resolve(f.getFileName()));
			}
		}
		Files.writeString(data.resolve("etf.txt"), "# no ETF\n");
		server.stop();
		server = Server.start(0, data);
		System.setProperty("eclear.baseURL", server.url());

		loginAs("ahmed", "Summer2468");
		ETFindicesActivity etf = openFromWatches(openMainTabs(), R.id.btnINAV, ETFindicesActivity.class);
		waitFor(() -> dialogMessage().equals("No Record(s) found"));
		assertEquals(0, ((ListView) etf.findViewById(android.R.id.list)).getAdapter().getCount());
	}
}
