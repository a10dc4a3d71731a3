/*
 * Hosts the app's main screens as tabs, each tab starting its own activity. onCreate sets the
 * layout and then starts LoadTabs on the thread pool. LoadTabs builds the intents and tab specs in
 * the background and posts the addTab calls to the UI thread. The TabHost and display size are
 * kept in public static fields so other code can reach them without holding a reference to this
 * activity. The MBO and MBP tabs appear only when AppConfig.isAllowMboMbp is set.
 */
package com.rensatra.eclear.Component;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import com.rensatra.eclear.Exposure.ExposureTabsFragmentActivity;
import com.rensatra.eclear.Indices.IndicesActivity;
import com.rensatra.eclear.Logout.LogoutActivity;
import com.rensatra.eclear.Logs.LogsActivity;
import com.rensatra.eclear.Mbo.MboActivity;
import com.rensatra.eclear.Mbp.MbpActivity;
import com.rensatra.eclear.Message.MessageWindowActivity;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.Profile.HomeActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.Watches.TopMoverActivity;

public class MainTabActivity extends TabActivity {
	Toast toast;
	/**
	 * Set by LoadTabs, so it is null until tab loading has run, and it points to the most recently
	 * created instance's host.
	 */
	public static TabHost mTabHost;
	/**
	 * Display width and height in pixels, filled by LoadTabs; null before then.
	 */
	public static Point size;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		// THREAD_POOL_EXECUTOR keeps tab loading from queuing behind other AsyncTasks on the
		// default serial executor.
		new LoadTabs().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_tab, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// Returning true consumes the settings item without doing anything further.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	private class LoadTabs extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			// A named thread is easy to pick out in thread dumps and the debugger.
			Thread.currentThread().setName("Main Tab Loading Tabs");
			mTabHost = getTabHost();
			// setup() runs before any tab is added.
			mTabHost.setup();
			size = new Point();
			// getSize writes the dimensions into the Point passed in.
			MainTabActivity.this.getWindowManager().getDefaultDisplay().getSize(size);
			Intent homeIntent = new Intent().setClass(MainTabActivity.this, HomeActivity.class);
			Intent indicesIntent = new Intent().setClass(MainTabActivity.this, IndicesActivity.class);
			Intent logoutIntent = new Intent().setClass(MainTabActivity.this, LogoutActivity.class);
			Intent topMoverIntent = new Intent().setClass(MainTabActivity.this, TopMoverActivity.class);
			Intent logsIntent = new Intent().setClass(MainTabActivity.this, LogsActivity.class);
			Intent exposureIntent = new Intent().setClass(MainTabActivity.this, ExposureTabsFragmentActivity.class);
			Intent messagesIntent = new Intent().setClass(MainTabActivity.this, MessageWindowActivity.class);
			Intent mboIntent = new Intent().setClass(MainTabActivity.this, MboActivity.class);
			Intent mbpIntent = new Intent().setClass(MainTabActivity.this, MbpActivity.class);
			// Tag and indicator match. The Watches tab shows TopMoverActivity.
			final TabHost.TabSpec homeTab = mTabHost.newTabSpec("Home").setIndicator("Home").setContent(homeIntent);
			final TabHost.TabSpec watchesTab = mTabHost.newTabSpec("Watches").setIndicator("Watches").setContent(topMoverIntent);
			final TabHost.TabSpec indicesTab = mTabHost.newTabSpec("Indices").setIndicator("Indices").setContent(indicesIntent);
			final TabHost.TabSpec logsTab = mTabHost.newTabSpec("Logs").setIndicator("Logs").setContent(logsIntent);
			final TabHost.TabSpec exposureTab = mTabHost.newTabSpec("Exposure").setIndicator("Exposure").setContent(exposureIntent);
			final TabHost.TabSpec messagesTab = mTabHost.newTabSpec("Messages").setIndicator("Messages").setContent(messagesIntent);
			final TabHost.TabSpec logoutTab = mTabHost.newTabSpec("Logout").setIndicator("Logout").setContent(logoutIntent);
			final TabHost.TabSpec mboTab = mTabHost.newTabSpec("MBO").setIndicator("MBO").setContent(mboIntent);
			final TabHost.TabSpec mbpTab = mTabHost.newTabSpec("MBP").setIndicator("MBP").setContent(mbpIntent);
			try {
				// addTab changes views, so it is posted to the UI thread. The order of these
				// calls, not the order the specs were built in, sets the tab order: Home, Watches,
				// Exposure, Logs, Indices, optionally MBO and MBP, then Messages and Logout. That
				// gives 7 tabs when the flag is false and 9 when it is true.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTabHost.addTab(homeTab);
						mTabHost.addTab(watchesTab);
						mTabHost.addTab(exposureTab);
						mTabHost.addTab(logsTab);
						mTabHost.addTab(indicesTab);
						if (AppConfig.isAllowMboMbp) {
							mTabHost.addTab(mboTab);
							mTabHost.addTab(mbpTab);
						}
						mTabHost.addTab(messagesTab);
						mTabHost.addTab(logoutTab);
					}
				});
			} catch (Exception e) {
				Utilities.handleException(e);
			}
			return null;
		}
	}
}
