/*
 * Checks that the main tab screen builds all of its tabs and that each one can be opened. The test
 * sets a user name and builds the activity, then waits for the static tab host to hold its last
 * tab. It makes each of the nine tabs current in turn to read its tag and spec. Finally it
 * compares the tags with the expected order and builds every tab's activity from the intent in its
 * spec.
 */
package com.rensatra.eclear.Component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.StandInTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main tabs open, with no server answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTestBase.RealTabActivityShadow.class)
public class MainTabActivityTest {

	/**
	 * The shadow set in the class's config is what lets the tab host's specs and content intents
	 * be read here.
	 */
	@Test
	public void tabsComeInTheCodesOrderAndEachOpens() throws Exception {
		// The tabs open after a login, which names the user's local database.
		Logs.UserNameNormal = "ahmed";
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The tab host is a static field that fills during setup. Waiting for the Logout spec, the
		// last expected tag, means all nine tabs exist before the loop indexes them.
		StandInTestBase.waitFor(() -> MainTabActivity.mTabHost != null && shadowOf(MainTabActivity.mTabHost).getSpecByTag("Logout") != null);
		TabHost host = MainTabActivity.mTabHost;
		List<String> tags = new ArrayList<String>();
		List<TabHost.TabSpec> specs = new ArrayList<TabHost.TabSpec>();
		// The shadow only reports the current spec, so each index is made current first. The loop
		// assumes there are at least nine tabs.
		for (int i = 0; i < 9; i++) {
			host.setCurrentTab(i);
			specs.add(shadowOf(host).getCurrentTabSpec());
			tags.add(specs.get(i).getTag());
		}
		assertEquals(Arrays.asList("Home", "Watches", "Exposure", "Logs", "Indices", "MBO", "MBP", "Messages", "Logout"), tags);
		for (TabHost.TabSpec spec : specs) {
			Intent intent = shadowOf(spec).getContentAsIntent();
			// The intent names its target only by class name, so the class is loaded by
			// reflection. asSubclass throws ClassCastException if that class is not an Activity.
			Class<? extends Activity> tab = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// The tab's tag is the assertion message, so a failure names the tab whose activity
			// would not build.
			assertNotNull(spec.getTag(), Robolectric.buildActivity(tab, intent).setup().get());
		}
	}
}
