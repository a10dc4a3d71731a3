/*
 * Exercises the indices tab, which polls the server on a timer. The first poll comes after the
 * short interval and fills the list adapter. The tests check the four indices and the KSE100
 * figures, and that Refresh brings the next poll forward. They also check that an ended session
 * returns to login, that a recycled row is rebound, and that a pause and resume leaves no spinner
 * showing.
 */
package com.rensatra.eclear.Indices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;

import com.rensatra.eclear.Login.LoginActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.Logs;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IndicesActivityTest extends StandInTestBase {

	/** Logs in, opens the tab and waits for its first poll (after the short interval) to fill the list. */
	private IndicesActivity openIndices() {
		loginAs("ahmed", "Summer2468");
		final IndicesActivity indices = Robolectric.buildActivity(IndicesActivity.class).setup().get();
		// Advances the paused clock by the short interval so the first poll fires.
		idleFor(AppConfig.indicesMinimumTimer);
		waitFor(() -> indices.getListAdapter() != null);
		return indices;
	}

	@Test
	public void showsTheFourIndicesAndRefreshPollsAgain() {
		final IndicesActivity indices = openIndices();
		final ListAdapter first = indices.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < first.getCount(); i++)
			names.add(text(first.getView(i, null, indices.getListView()), R.id.mainIndexName));
		assertEquals(Arrays.asList("KSE100", "KSE30", "KMI30", "ALLSHR"), names);

		// KSE100 from the stand-in's data: 78452.17 x sum(last) / sum(close) of its members, no trade yet today.
		View kse100 = first.getView(0, null, indices.getListView());
		// Change 78,690.30 − 78,452.17 = 238.13, and 238.13 / 78,452.17 ≈ 0.30%.
		assertEquals("78,690.30", text(kse100, R.id.mainIndex));
		assertEquals("238.13", text(kse100, R.id.mainIndexChange));
		assertEquals("(0.30%)", text(kse100, R.id.mainIndexChangePercentage));
		// With only today's rise, the high equals the current value and the low stays at the
		// previous close, so the low's change is 0.00.
		assertEquals("78,690.30", text(kse100, R.id.mainHigh));
		assertEquals("238.13", text(kse100, R.id.mainHighChange));
		assertEquals("78,452.17", text(kse100, R.id.mainLow));
		assertEquals("0.00", text(kse100, R.id.mainLowChange));
		assertEquals("18.64m", text(kse100, R.id.mainVolume));
		assertEquals("2,294.60m", text(kse100, R.id.mainValue));
		View kmi30 = first.getView(2, null, indices.getListView());
		assertEquals("122,065.20", text(kmi30, R.id.mainIndex));
		assertEquals("12.9m", text(kmi30, R.id.mainVolume));

		// The next poll waits the long interval; the refresh button brings it forward.
		idleFor(AppConfig.indicesMinimumTimer);
		// The same adapter object means no poll answered during another short interval.
		assertSame(first, indices.getListAdapter());
		indices.findViewById(R.id.refresh).performClick();
		idleFor(AppConfig.indicesMinimumTimer);
		// Each answered poll installs a new adapter, so a different instance shows the refresh
		// took effect.
		waitFor(() -> indices.getListAdapter() != first);
		assertEquals(4, indices.getListAdapter().getCount());
	}

	@Test
	public void pollOfAnEndedSessionReturnsToLogin() {
		final IndicesActivity indices = openIndices();
		server.session(Logs.SessionID).end();
		indices.findViewById(R.id.refresh).performClick();
		idleFor(AppConfig.indicesMinimumTimer);
		// The screen must start login, show the expiry toast and finish itself.
		assertEquals(LoginActivity.class.getName(), nextStarted(indices).getComponent().getClassName());
		assertEquals("Your Session has been expired!",
				toastText());
		assertEquals(true, indices.isFinishing());
	}

	@Test
	public void aRowHandedBackForAnotherIndexShowsThatIndex() {
		final IndicesActivity indices = openIndices();
		ListAdapter adapter = indices.getListAdapter();
		View row = adapter.getView(0, null, indices.getListView());
		adapter.getView(1, null, indices.getListView());
		// A scrolled-off row comes back as convertView for another position.
		adapter.getView(2, row, indices.getListView());
		assertEquals("KMI30", text(row, R.id.mainIndexName));
	}

	@Test
	public void resumedAgainBeforeThePollAnswersLeavesNoSpinnerUp() {
		loginAs("ahmed", "Summer2468");
		final ActivityController<IndicesActivity> controller = Robolectric.buildActivity(IndicesActivity.class).setup();
		// The first resume shows a spinner dialog. Pausing and resuming shows another, and the
		// first must still be dismissed once the poll answers.
		Dialog first = ShadowDialog.getLatestDialog();
		controller.pause().resume();
		idleFor(AppConfig.indicesMinimumTimer);
		waitFor(() -> controller.get().getListAdapter() != null);
		assertFalse(first.isShowing());
	}
}
