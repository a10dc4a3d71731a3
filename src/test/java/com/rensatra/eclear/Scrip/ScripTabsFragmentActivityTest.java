/*
 * Tests ScripTabsFragmentActivity, whose fragments are found by tag: Tab1 lists every scrip, Tab2
 * lists markets, Tab3 lists sectors, and SectorSub lists one sector's scrips. Tapping a row queues
 * a ScripBean in Logs.tempUserList, and queued() reads that list back as keys. When Home resumes,
 * it moves queued scrips into Logs.userSubscribeList and the saved database string, then empties
 * the queue. Other cases check search filtering, fast-scroll sections, a reload from the server,
 * and a sector search while the scrip list is empty.
 */
package com.rensatra.eclear.Scrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.rensatra.eclear.Beans.ScripBean;
import com.rensatra.eclear.OtherUtils.DatabaseHandler;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.Profile.HomeActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.StandInTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The scrip browser (All, Market and Sector tabs, reload) and what a tapped scrip does on Home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTestBase.RealTabActivityShadow.class, qualifiers = "h4000dp")
public class ScripTabsFragmentActivityTest extends StandInTestBase {

	/**
	 * Keys in queue order, e.g. "HBL:REG".
	 */
	private static List<String> queued() {
		List<String> keys = new ArrayList<String>();
		for (ScripBean bean : Logs.tempUserList) {
			keys.add(bean.getKey());
		}
		return keys;
	}

	private ScripTabsFragmentActivity openBrowser() {
		// Opened with no intent, as when the browser is started directly after login.
		return Robolectric.buildActivity(ScripTabsFragmentActivity.class).setup().get();
	}

	private static ListView shownList(ScripTabsFragmentActivity browser, String tag, int id) {
		// Requires the fragment with that tag to exist and already have a view.
		ListView list = browser.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
		// Waits for both an adapter and at least one laid-out row, because column() and tap() read
		// only child views.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		return list;
	}

	@Test
	public void allTabListsAndSearchesEveryScripAndATappedOneReachesTheMarketWatch() {
		loginAs("ahmed", "Summer2468");
		ActivityController<HomeActivity> homeController = buildHome(openMainTabs());
		tick(() -> Logs.userSubscribeList.size() == 3);

		home.findViewById(R.id.srch).performClick();
		Intent browse = nextStarted(home);
		// Pauses and stops Home as if the browser covered it, so that restart and resume later run
		// Home's return path.
		homeController.pause().stop();
		ScripTabsFragmentActivity browser = Robolectric.buildActivity(ScripTabsFragmentActivity.class, browse).setup().get();
		ListView all = shownList(browser, "Tab1", R.id.sectorList);
		// 21 REG and 3 FUT scrips from the stand-in, and an ODL twin of each REG one.
		assertEquals(45, all.getAdapter().getCount());

		((EditText) browser.findViewById(R.id.sectorSearch)).setText("hb");
		// Filtering to "hb" leaves HBL in REG and ODL plus HBL-JAN, which is 3 rows.
		waitFor(() -> all.getAdapter().getCount() == 3);
		// Lets the list lay out the filtered rows before their columns are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("HBL", "HBL", "HBL-JAN"), column(all, R.id.symbol));
		assertEquals(Arrays.asList("REG", "ODL", "FUT"), column(all, R.id.market));
		// The fast-scroll letters are those of the filtered list.
		SectionIndexer letters = (SectionIndexer) all.getAdapter();
		// Only "H" remains as a section, and the third row (HBL-JAN, position 2) falls in section
		// 0.
		assertArrayEquals(new Object[] { "H" }, letters.getSections());
		assertEquals(0, letters.getSectionForPosition(2));
		assertEquals("HBL added to your Profile!", tap(all, R.id.market, "REG"));
		// The tap only queues the scrip; nothing is subscribed until Home resumes.
		assertEquals(Arrays.asList("HBL:REG"), queued());

		browser.findViewById(R.id.back).performClick();
		assertTrue(browser.isFinishing());
		// Resuming Home is what turns the queued HBL into a subscription.
		homeController.restart().resume();
		tick(() -> Logs.userSubscribeList.contains("HBL:REG"));
		// HBL is appended after the three leaders, and the queue is emptied.
		assertEquals(Arrays.asList("TRG:REG", "OGDC:REG", "DGKC:REG", "HBL:REG"), Logs.userSubscribeList);
		assertTrue(Logs.tempUserList.isEmpty());
		// The database write may land after the list changes, hence the tick.
		tick(() -> new DatabaseHandler(home).getAllScrip("ahmed").equals("TRG:REG;OGDC:REG;DGKC:REG;HBL:REG;"));
	}

	@Test
	public void marketAndSectorTabsListTheirGroupsThenAGroupsScrips() {
		loginAs("ahmed", "Summer2468");
		ScripTabsFragmentActivity browser = openBrowser();

		// The tab host is reached through the activity's static field, not through the browser
		// instance.
		ScripTabsFragmentActivity.mTabHost.setCurrentTabByTag("Tab2");
		ListView markets = shownList(browser, "Tab2", android.R.id.list);
		assertEquals(Arrays.asList("FUT", "ODL", "REG"), column(markets, R.id.sectorName));
		// Tapping a market replaces the same ListView's rows with that market's scrips.
		tap(markets, R.id.sectorName, "FUT");
		assertEquals(Arrays.asList("OGDC-JAN", "HBL-JAN", "LUCK-JAN"), column(markets, R.id.symbol));
		assertEquals("LUCK-JAN added to your Profile!", tap(markets, R.id.symbol, "LUCK-JAN"));

		ScripTabsFragmentActivity.mTabHost.setCurrentTabByTag("Tab3");
		ListView sectors = shownList(browser, "Tab3", android.R.id.list);
		assertEquals("Cement", column(sectors, R.id.sectorName).get(0));
		assertEquals(9, sectors.getAdapter().getCount());
		tap(sectors, R.id.sectorName, "Cement");
		ListView cement = shownList(browser, "SectorSub", R.id.sectorList);
		// Cement holds the REG and ODL twin of LUCK and DGKC plus the LUCK-JAN future, 5 rows in
		// all.
		assertEquals(Arrays.asList("LUCK", "LUCK", "DGKC", "DGKC", "LUCK-JAN"), column(cement, R.id.symbol));
		assertEquals("DGKC added to your Profile!", tap(cement, R.id.symbol, "DGKC"));
		// LUCK-JAN was already queued from the FUT market above, so the second tap is refused.
		assertEquals("LUCK-JAN already exists in Profile!", tap(cement, R.id.symbol, "LUCK-JAN"));
		// An ODL row queues the ODL scrip.
		assertEquals("LUCK added to your Profile!", tap(cement, R.id.market, "ODL"));
		// Queue order follows tap order, and the market is taken from the tapped row.
		assertEquals(Arrays.asList("LUCK-JAN:FUT", "DGKC:REG", "LUCK:ODL"), queued());
	}

	@Test
	public void refreshReloadsTheScripListFromTheStandIn() {
		loginAs("ahmed", "Summer2468");
		// One scrip short of the stand-in's list, so the reload shows in the list on screen.
		Logs.scripListAll.remove(0);
		ScripTabsFragmentActivity browser = openBrowser();
		assertEquals(44, shownList(browser, "Tab1", R.id.sectorList).getAdapter().getCount());
		// Kept to prove that the reload replaces the bean objects rather than keeping them.
		ScripBean loggedIn = Logs.allScripBean.get("OGDC:REG");

		browser.findViewById(R.id.refresh).performClick();
		ProgressDialog reloading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Reloading Scrip...", String.valueOf(shadowOf(reloading).getMessage()));
		// The progress dialog closes once the reload has finished.
		waitFor(() -> !reloading.isShowing());
		assertNotSame(loggedIn, Logs.allScripBean.get("OGDC:REG"));
		// The memory list, the database table and the screen all return to the server's 45.
		assertEquals(45, Logs.scripListAll.size());
		assertEquals(45, new DatabaseHandler(browser).getCountScripDataTable());
		assertEquals(45, shownList(browser, "Tab1", R.id.sectorList).getAdapter().getCount());

		// The markets and sectors are rebuilt too, each scrip once.
		ScripTabsFragmentActivity.mTabHost.setCurrentTabByTag("Tab2");
		ListView markets = shownList(browser, "Tab2", android.R.id.list);
		tap(markets, R.id.sectorName, "REG");
		// REG lists 21 scrips and Cement 5, the same as before the reload, so no scrip was added
		// twice.
		assertEquals(21, markets.getAdapter().getCount());
		assertEquals(5, Logs.sectorScrip.get("Cement").size());
	}

	@Test
	public void sectorSearchWithTheScripListStillEmptyListsNothing() {
		loginAs("ahmed", "Summer2468");
		// As while a reload refills the list.
		Logs.scripListAll.clear();
		ScripTabsFragmentActivity browser = openBrowser();
		ScripTabsFragmentActivity.mTabHost.setCurrentTabByTag("Tab3");
		tap(shownList(browser, "Tab3", android.R.id.list), R.id.sectorName, "Cement");
		// Requires that opening the sector has shown a dialog; this waits until it closes.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		View sector = browser.getSupportFragmentManager().findFragmentByTag("SectorSub").getView();
		((EditText) sector.findViewById(R.id.sectorSearch)).setText("L");
		shadowOf(Looper.getMainLooper()).idle();
		// With nothing to filter, the search lays out no rows.
		assertEquals(0, ((ListView) sector.findViewById(R.id.sectorList)).getChildCount());
	}
}
