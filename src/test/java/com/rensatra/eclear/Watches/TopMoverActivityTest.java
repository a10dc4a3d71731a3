package com.rensatra.eclear.Watches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.Profile.HomeActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import broker.Server;

/** The Watches tab: the top movers list with its feed, and the ETF INAV list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTestBase.RealTabActivityShadow.class, qualifiers = "h4000dp")
public class TopMoverActivityTest extends StandInTestBase {

	/**
	 * Gives each test a fresh directory that is deleted afterwards. Only the no-ETF test uses it,
	 * to hold its copy of the data.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * A ListView only has child views for rows it has laid out. The class's h4000dp qualifier
	 * makes the screen tall enough that all ten rows are children. Returns null when the scrip is
	 * not shown.
	 */
	private static View row(ListView list, String scrip) {
		int i = column(list, R.id.txtScrip).indexOf(scrip);
		return i < 0 ? null : list.getChildAt(i);
	}

	/** Opens the Watches tab and taps its button; returns the screen that opens. */
	private <T extends android.app.Activity> T openFromWatches(TabHost tabs, int button, Class<T> screen) {
		// setup() takes the activity through create, start and resume, so its button click
		// handlers are live.
		TopMoverActivity watches = Robolectric.buildActivity(TopMoverActivity.class, tabIntent(tabs, "Watches")).setup().get();
		watches.findViewById(button).performClick();
		return openStarted(watches, screen);
	}

	@Test
	public void volumeLeadersAreListedWithTheirFeedAndATappedOneGoesToTheMarketWatch() throws Exception {
		loginAs("ahmed", "Summer2468");
		TabHost tabs = openMainTabs();
		ActivityController<HomeActivity> homeController = buildHome(tabs);
		// Waits for the home screen's first load to finish: three subscribed scrips and the ALLSHR
		// index. Home is then stopped so that restarting it later makes it reload the profile.
		tick(() -> Logs.userSubscribeList.size() == 3 && Logs.indicesBeanMap.containsKey("ALLSHR"));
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
		// Its share of the day's volume, 18.64m over all shares: 3.25 / 18.64 = 17.44 %.
		assertEquals("3.25m  (17.44%)", text(trg, R.id.txtVolume));

		// A trade of 100,000 TRG reaches the list through the feed it subscribed.
		sendOrder("TRG", "BUY", "mktorder", 100000, "0");
		// The row is looked up again on each poll because the list may rebuild its rows. 3.25m
		// plus 0.10m gives 3.35m.
		tick(() -> text(row(list, "TRG"), R.id.txtVolume).startsWith("3.35m"));

		// PPL is not among the three scrips subscribed at login, but TRG is, so the second tap is
		// refused.
		assertEquals("PPL added to your Profile!", tap(list, R.id.txtScrip, "PPL"));
		assertEquals("TRG already exists in Profile!", tap(list, R.id.txtScrip, "TRG"));

		movers.bnBtnBackClick(null);
		homeController.restart().resume();
		tick(() -> Logs.userSubscribeList.contains("PPL:REG"));
		// The added scrip is appended after the existing three, keeping their order.
		assertEquals(Arrays.asList("TRG:REG", "OGDC:REG", "DGKC:REG", "PPL:REG"), Logs.userSubscribeList);
	}

	@Test
	public void volumeLeadersListedAgainOnReturnAreTheServersTenInItsOrder() throws Exception {
		loginAs("ahmed", "Summer2468");
		TopMoverActivity watches = Robolectric.buildActivity(TopMoverActivity.class, tabIntent(openMainTabs(), "Watches")).setup().get();
		watches.findViewById(R.id.btnVolumeLeaders).performClick();
		// Built from the started intent rather than through openFromWatches, so the test holds the
		// controller and can drive the lifecycle.
		ActivityController<Top_Mover_Watch_Activity> movers = Robolectric.buildActivity(Top_Mover_Watch_Activity.class, nextStarted(watches)).setup();
		ListView list = movers.get().findViewById(android.R.id.list);
		tick(() -> list.getChildCount() == 10);
		// The activity is stopped before the order is sent, so the new ranking can only reach the
		// list through the reload on resume.
		movers.pause().stop();
		// 200,000 more UBL (760,000 before) put it above MEBL, and EFERT drops out of the ten.
		sendOrder("UBL", "BUY", "mktorder", 200000, "0");
		movers.restart().resume();
		tick(() -> column(list, R.id.txtScrip).contains("UBL"));
		// UBL at 760,000 + 200,000 = 960,000 ranks ninth, ahead of MEBL.
		assertEquals(Arrays.asList("TRG", "OGDC", "DGKC", "PPL", "HUBC", "HBL", "FFC", "PSO", "UBL", "MEBL"),
				column(list, R.id.txtScrip));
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
		// 9.92 × 122,065.20 / 121,604.90 ≈ 9.9575.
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
		// Every data file is copied first so login and the tabs still work. Only etf.txt is
		// replaced, with a file holding a comment line alone.
		Files.writeString(data.resolve("etf.txt"), "# no ETF\n");
		server.stop();
		// Port 0 lets the new server take a free port. The property points the app's calls at its
		// url instead of the stopped server.
		server = Server.start(0, data);
		System.setProperty("eclear.baseURL", server.url());

		loginAs("ahmed", "Summer2468");
		ETFindicesActivity etf = openFromWatches(openMainTabs(), R.id.btnINAV, ETFindicesActivity.class);
		waitFor(() -> dialogMessage().equals("No Record(s) found"));
		assertEquals(0, ((ListView) etf.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void etfInavLeftAndReopenedWhileItsListWaitsLeavesNoSpinnerUp() {
		loginAs("ahmed", "Summer2468");
		TopMoverActivity watches = Robolectric.buildActivity(TopMoverActivity.class, tabIntent(openMainTabs(), "Watches")).setup().get();
		// An earlier call still holds the background thread, so the list's load waits its turn.
		final CountDownLatch earlier = new CountDownLatch(1);
		// AsyncTask.execute uses a serial executor by default. While this task waits on the latch,
		// every task executed later waits behind it, including the list's load.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					earlier.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		watches.findViewById(R.id.btnINAV).performClick();
		ActivityController<ETFindicesActivity> etf = Robolectric.buildActivity(ETFindicesActivity.class, nextStarted(watches)).setup();
		// This is the dialog shown while the load waits. After the lifecycle round trip, the check
		// at the end requires that this first dialog has been dismissed, not left up behind a new
		// one.
		Dialog first = ShadowDialog.getLatestDialog();
		etf.pause().stop().restart().resume();
		earlier.countDown();
		ListView list = etf.get().findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 3);
		assertFalse(first.isShowing());
	}

	@Test
	public void etfInavRefreshThatFailsShowsNoStaleRows() {
		loginAs("ahmed", "Summer2468");
		ETFindicesActivity etf = openFromWatches(openMainTabs(), R.id.btnINAV, ETFindicesActivity.class);
		ListView list = etf.findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 3);
		// With the server stopped the refresh call fails. The list must then drop its three
		// earlier rows rather than keep them.
		server.stop();
		etf.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> list.getChildCount() == 0);
	}
}
