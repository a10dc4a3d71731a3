/*
 * Shows the messages held in Logs.messageMap as a list, rebuilding it on every resume and on each
 * tap of the refresh button. getData copies the map's values into allData in reverse iteration
 * order and hands that list to the adapter through setDataToAdapter, which runs the refill on the
 * UI thread. onResume also makes this activity the static context of PingPongCallResultProcess.
 */
package com.rensatra.eclear.Message;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.rensatra.eclear.Adapter.MessageCustomBaseAdaptor;
import com.rensatra.eclear.Beans.MessageBean;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageWindowActivity extends Activity {
	private ArrayList<MessageBean> allData = new ArrayList<MessageBean>();
	private ListView listView;
	private MessageCustomBaseAdaptor baseAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_window);
		
		listView = (ListView) findViewById(R.id.listView);
		baseAdapter = new MessageCustomBaseAdaptor(getApplicationContext());
		listView.setAdapter(baseAdapter);
		
		ImageButton btnRefresh = (ImageButton) findViewById(R.id.refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	getData();
            }
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sets the static context on every resume, so it holds whichever activity last assigned
		// it.
		PingPongCallResultProcess.context = this;
		
		getData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message_window, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void setDataToAdapter(final ArrayList<MessageBean> data) {
		// Posts the refill to the UI thread so the adapter is only changed there, whatever thread
		// calls this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				baseAdapter.refill(data);
			}
		});
	}
	
	private void getData() {
		try {
			// Cleared first so a refresh rebuilds the list instead of appending the same messages
			// again.
			allData.clear();
			
			// newest messages first
			Iterator<String> it = Logs.messageMap.keySet().iterator();
			while (it.hasNext())
			{
				// Inserting at index 0 reverses the map's iteration order: keys met as A, B, C
				// give the list C, B, A.
				allData.add(0, Logs.messageMap.get(it.next()));
			}
			
			setDataToAdapter(allData);
		} catch (Exception e) {
			Utilities.handleException(e);
		}
	}
}
