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

/**
 * Hosts the main tabs. mTabHost and size are static so other screens can read them once LoadTabs
 * has run.
 */
public class MainTabActivity extends TabActivity {
	Toast toast;
	public static TabHost mTabHost;
	public static Point size;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		// Tab specs are built on the thread pool, so mTabHost and size stay unset until LoadTabs
		// has run.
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
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	private class LoadTabs extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			Thread.currentThread().setName("Main Tab Loading Tabs");
			mTabHost = getTabHost();
			mTabHost.setup();
			size = new Point();
			// Fills size with the display width and height in pixels.
			MainTabActivity.this.getWindowManager().getDefaultDisplay().getSize(size);
			Intent inthome1 = new Intent().setClass(MainTabActivity.this, HomeActivity.class);
			Intent inthome2 = new Intent().setClass(MainTabActivity.this, IndicesActivity.class);
			Intent inthome3 = new Intent().setClass(MainTabActivity.this, LogoutActivity.class);
			Intent inthome4 = new Intent().setClass(MainTabActivity.this, TopMoverActivity.class);
			Intent inthome5 = new Intent().setClass(MainTabActivity.this, LogsActivity.class);
			Intent inthome6 = new Intent().setClass(MainTabActivity.this, ExposureTabsFragmentActivity.class);
			Intent inthome8 = new Intent().setClass(MainTabActivity.this, MessageWindowActivity.class);
			Intent inthome9 = new Intent().setClass(MainTabActivity.this, MboActivity.class);
			Intent inthome10 = new Intent().setClass(MainTabActivity.this, MbpActivity.class);
			// Tag and indicator match. The tabN and inthomeN numbers do not line up: tab2 is
			// Watches with TopMoverActivity, tab3 is Indices.
			final TabHost.TabSpec tab1 = mTabHost.newTabSpec("Home").setIndicator("Home").setContent(inthome1);
			final TabHost.TabSpec tab2 = mTabHost.newTabSpec("Watches").setIndicator("Watches").setContent(inthome4);
			final TabHost.TabSpec tab3 = mTabHost.newTabSpec("Indices").setIndicator("Indices").setContent(inthome2);
			final TabHost.TabSpec tab4 = mTabHost.newTabSpec("Logs").setIndicator("Logs").setContent(inthome5);
			final TabHost.TabSpec tab5 = mTabHost.newTabSpec("Exposure").setIndicator("Exposure").setContent(inthome6);
			final TabHost.TabSpec tab6 = mTabHost.newTabSpec("Messages").setIndicator("Messages").setContent(inthome8);
			final TabHost.TabSpec tab7 = mTabHost.newTabSpec("Logout").setIndicator("Logout").setContent(inthome3);
			final TabHost.TabSpec tab8 = mTabHost.newTabSpec("MBO").setIndicator("MBO").setContent(inthome9);
			final TabHost.TabSpec tab9 = mTabHost.newTabSpec("MBP").setIndicator("MBP").setContent(inthome10);
			try {
				final Runnable addTabsTask;
				// addTab changes views, so it is posted to the UI thread. Only the specs are built
				// here.
				runOnUiThread(addTabsTask = new Runnable() {
					@Override
					public void run() {
						// Call order sets display order: Home, Watches, Exposure, Logs, Indices,
						// MBO and MBP if allowed, then Messages, then Logout last. The first tab
						// added becomes current.
						mTabHost.addTab(tab1);
						mTabHost.addTab(tab2);
						mTabHost.addTab(tab5);
						mTabHost.addTab(tab4);
						mTabHost.addTab(tab3);
						if (AppConfig.isAllowMboMbp) {
							mTabHost.addTab(tab8);
							mTabHost.addTab(tab9);
						}
						mTabHost.addTab(tab6);
						mTabHost.addTab(tab7);
					}
				});
			} catch (Exception e) {
				Utilities.handleException(e);
			}
			return null;
		}
	}
}
