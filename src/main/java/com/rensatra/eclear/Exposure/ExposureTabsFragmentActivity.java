/*
 * Shows three tabs (exposure, open position, collateral) in one container and switches between
 * them by removing the other two fragments and adding the chosen one. Each tab button's listener
 * acts only when its own flag is false. It then restyles all three buttons and sets the flags so
 * that only the chosen tab's flag is true. The listeners share the fragment fields and flags, so
 * every switch reuses the same three fragment objects. The refresh button finds the visible
 * fragment by its tag and calls its onClickRefresh, and back presses do nothing.
 */
package com.rensatra.eclear.Exposure;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.R;

public class ExposureTabsFragmentActivity extends FragmentActivity{
	/**
	 * Declared but not read or assigned anywhere in this class.
	 */
	Toast toast;
	/**
	 * Built once per activity instance and re-added on each switch, so the same object is shown
	 * again rather than a fresh one.
	 */
	ExposureFragment exposureFragment = new ExposureFragment();
	OpenPositionFragment openPositionFragment = new OpenPositionFragment();
	CollateralFragment collateralFragment = new CollateralFragment();
	/**
	 * These flags record which tab the listeners last showed and keep a tab from being added a
	 * second time.
	 */
	boolean isExposureFragment;
	boolean isOpenPositionFragment;
	boolean isCollateralFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exposure_tab_fragment);
		final Button btnExposure = (Button) findViewById(R.id.btnExposure);
		final  Button btnOpenPosition = (Button) findViewById(R.id.btnOpenPosition);
		final  Button btnCollateral = (Button) findViewById(R.id.btnCollateral);
		ImageButton btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		
		// Only when the shared title string has a comma: the text after the first comma labels the
		// open position button and the text before it labels collateral. For example,
		// "Cash,Stocks" gives "Stocks" and "Cash". There must be text after the comma, because
		// split drops trailing empty pieces and index 1 would then not exist.
		if(Logs.PositionTitles.indexOf(",") >= 0 ){
			Logs.PositionTitles.split("\\,");
			btnOpenPosition.setText(Logs.PositionTitles.split(",")[1]);
			btnCollateral.setText(Logs.PositionTitles.split(",")[0]);
		}
		
		// The exposure tab is added on every create, so it starts selected and its flag is set to
		// match. Replacing drops any tab restored after a recreate, which these fields never match.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		// The tag is the one the refresh listener looks up, so the tag and the lookup must stay
		// the same.
		ft.replace(R.id.fragment_place, exposureFragment, "ExposureFragment");
		ft.commit();
		
		isExposureFragment = true;
		
		btnExposure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already shown does nothing, so its fragment is never
				// added twice.
				if(!isExposureFragment){
					// Committed before the add, and transactions run in commit order, so the
					// container holds only the new tab once they run.
					getSupportFragmentManager().beginTransaction().remove(openPositionFragment).commit();
					getSupportFragmentManager().beginTransaction().remove(collateralFragment).commit();
					
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();	
					ft.add(R.id.fragment_place, exposureFragment, "ExposureFragment");
					ft.commit();
					
					// The selected tab gets orange text, a highlighted background and 3 bottom
					// padding, and the others go back to white, transparent and 0.
					btnExposure.setTextColor(getResources().getColor(R.color.orange));
					btnOpenPosition.setTextColor(getResources().getColor(R.color.white));
					btnCollateral.setTextColor(getResources().getColor(R.color.white));
					
					btnExposure.setBackgroundDrawable(getResources().getDrawable(R.drawable.exposure_button100));
					btnOpenPosition.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
					btnCollateral.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
					
					btnExposure.setPadding(0, 0, 0, 3);
					btnOpenPosition.setPadding(0, 0, 0, 0);
					btnCollateral.setPadding(0, 0, 0, 0);
					
					isExposureFragment = true;
					isOpenPositionFragment = false;
					isCollateralFragment = false;
				}
			}
		});
		btnOpenPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as the exposure listener, but the highlight drawable here is
				// exposure_button130 instead of exposure_button100.
				if(!isOpenPositionFragment){
					getSupportFragmentManager().beginTransaction().remove(exposureFragment).commit();
					getSupportFragmentManager().beginTransaction().remove(collateralFragment).commit();
					
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					
					ft.add(R.id.fragment_place, openPositionFragment, "OpenPositionFragment");
					ft.commit();
					
					btnExposure.setTextColor(getResources().getColor(R.color.white));
					btnOpenPosition.setTextColor(getResources().getColor(R.color.orange));
					btnCollateral.setTextColor(getResources().getColor(R.color.white));
					
					btnExposure.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
					btnOpenPosition.setBackgroundDrawable(getResources().getDrawable(R.drawable.exposure_button130));
					btnCollateral.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
					
					btnExposure.setPadding(0, 0, 0, 0);
					btnOpenPosition.setPadding(0, 0, 0, 3);
					btnCollateral.setPadding(0, 0, 0, 0);
					
					isExposureFragment = false;
					isOpenPositionFragment = true;
					isCollateralFragment = false;
				}
			}
		});
		
		btnCollateral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as the other tab listeners, with collateral as the one kept and
				// highlighted.
				if(!isCollateralFragment){
					getSupportFragmentManager().beginTransaction().remove(exposureFragment).commit();
					getSupportFragmentManager().beginTransaction().remove(openPositionFragment).commit();
					
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					
					ft.add(R.id.fragment_place, collateralFragment, "CollateralFragment");
					ft.commit();
					
					btnExposure.setTextColor(getResources().getColor(R.color.white));
					btnOpenPosition.setTextColor(getResources().getColor(R.color.white));
					btnCollateral.setTextColor(getResources().getColor(R.color.orange));
					
					btnExposure.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
					btnOpenPosition.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
					btnCollateral.setBackgroundDrawable(getResources().getDrawable(R.drawable.exposure_button100));
					
					btnExposure.setPadding(0, 0, 0, 0);
					btnOpenPosition.setPadding(0, 0, 0, 0);
					btnCollateral.setPadding(0, 0, 0, 3);
					
					isExposureFragment = false;
					isOpenPositionFragment = false;
					isCollateralFragment = true;
				}
			}
		});
		
	
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// These local names hide the fields and are found by tag, so they also find
				// fragments that the manager restored itself.
				Fragment exposureFragment =  getSupportFragmentManager().findFragmentByTag("ExposureFragment");
				Fragment openPositionFragment =  getSupportFragmentManager().findFragmentByTag("OpenPositionFragment");
				Fragment collateralFragment =  getSupportFragmentManager().findFragmentByTag("CollateralFragment");
				// Only a visible fragment is refreshed. The tab listeners leave one tab added at a
				// time, so normally one of these checks passes.
				if(exposureFragment != null && exposureFragment.isVisible()){
					((ExposureFragment) exposureFragment).onClickRefresh(null);
				}
				if(openPositionFragment != null && openPositionFragment.isVisible()){
					((OpenPositionFragment) openPositionFragment).onClickRefresh(null);
				}
				if(collateralFragment != null && collateralFragment.isVisible()){
					((CollateralFragment) collateralFragment).onClickRefresh(null);
				}
			}
		});
	}
	private void removeAllFragments(){
		getSupportFragmentManager().beginTransaction().remove(exposureFragment).commit();
		getSupportFragmentManager().beginTransaction().remove(openPositionFragment).commit();
		getSupportFragmentManager().beginTransaction().remove(collateralFragment).commit();
	}

	/**
	 * Because this override is empty, the back key never finishes the activity through it.
	 */
	@Override
	public void onBackPressed() {
		// Back navigation is intentionally disabled on this screen.
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.exposure, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed here with no action, and any other item goes to the
		// default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press, ignoring auto-repeats, goes to the empty onBackPressed above. The
		// event is still passed on to the default key handling afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	          onBackPressed();
	    }
			return super.onKeyDown(keyCode, event);
	}
}
