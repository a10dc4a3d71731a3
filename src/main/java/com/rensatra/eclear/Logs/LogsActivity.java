/*
 * Hub screen that opens the trade, outstanding and activity log screens. Each entry has a text
 * label and an icon, and both start the same activity. The click listeners are set in onStart, so
 * they are set again each time the screen becomes visible, and onResume makes this screen the
 * context PingPongCallResultProcess uses. The empty onBackPressed means the back key does not
 * close the hub.
 */
package com.rensatra.eclear.Logs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.R;

public class LogsActivity extends Activity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logs);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Set on every resume, so the shared context points back here after a log screen closes.
		PingPongCallResultProcess.context = this;
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// These views are looked up in activity_logs on each start; setting a listener again
		// replaces the earlier one.
		TextView txtTradeLog = (TextView)findViewById(R.id.txtTradeLog);
		TextView txtOutstandingLog = (TextView)findViewById(R.id.txtOutstandingLog);
		TextView txtActivityLog = (TextView)findViewById(R.id.txtActivityLog);
		
		ImageView imgTradeLog = (ImageView)findViewById(R.id.imgTradeLog);
		ImageView imgOutstandingLog = (ImageView)findViewById(R.id.imgOutstandingLog);
		ImageView imgActivityLog = (ImageView)findViewById(R.id.imgActivityLog);
		
		txtActivityLog.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				activityLogClick(v);
			}
		});
		
		imgActivityLog.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				activityLogClick(v);
			}
		});
		
		txtTradeLog.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				tradeLogClick(v);
			}
		});
		
		imgTradeLog.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				tradeLogClick(v);
			}
		});
		
		txtOutstandingLog.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				outstandingLogClick(v);
			}
		});
		
		imgOutstandingLog.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				outstandingLogClick(v);
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logs, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back is passed to onBackPressed, which is empty here.
	    if ((keyCode == KeyEvent.KEYCODE_BACK ) && event.getRepeatCount() == 0) 
	    {
	        onBackPressed();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onBackPressed() 
    {
    	  
    }
	
	/**
	 * Each click helper ignores its view and starts a new screen on top of this one, which is not
	 * finished and stays underneath.
	 */
	private void activityLogClick(View v)
	{
		Intent i = new Intent(this, ActivityLogActivity.class);
		startActivity(i);
	}
	
	private void tradeLogClick(View v)
	{
		Intent i = new Intent(this, TradeLogActivity.class);
		startActivity(i);
	}
	
	private void outstandingLogClick(View v)
	{
		Intent i = new Intent(this, OutstandingLogActivity.class);
		startActivity(i);
	}
}
