/*
 * Shows the scrips of one sector, named by the fragment's "sector" argument, in a searchable list
 * and lets the user tap rows to queue scrips for their profile. On each start the views are looked
 * up, LoadSector builds a ScripCustomBaseAdapter from Logs.sectorScrip off the UI thread and
 * attaches it, and a text watcher feeds the search box into that adapter's filter. Taps go through
 * the static addingItemToProfile, which checks the shared Logs lists and the configured cap before
 * adding to Logs.tempUserList and confirming with a custom toast.
 */
package com.rensatra.eclear.Scrip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rensatra.eclear.Adapter.ScripCustomBaseAdapter;
import com.rensatra.eclear.Beans.ScripBean;
import com.rensatra.eclear.Component.NxGEditText;
import com.rensatra.eclear.OtherUtils.AppConfig;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;

import java.util.ArrayList;

public class SectorSub extends Fragment{

	View view;

	ListView listView;
	String sector;
	NxGEditText searchBar;
	ScripCustomBaseAdapter adapter;
	/**
	 * Static, so the saved state of the most recently created instance is what the static
	 * addingItemToProfile passes to getLayoutInflater.
	 */
	static Bundle bundle;
	ArrayList<ScripBean> tempList=new ArrayList<ScripBean>();
	
	 private ProgressDialog pDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		bundle = savedInstanceState;
		view =  inflater.inflate(R.layout.sector_list, container, false);
		// Requires the fragment to be created with arguments carrying a "sector" string; it is the
		// key used into Logs.sectorScrip and the sector handed to the adapter before each filter
		// pass.
		sector =  getArguments().getString("sector");
		ScripTabsFragmentActivity.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume points the shared PingPongCallResultProcess.context at this fragment's
		// context, replacing whichever screen set it before.
		PingPongCallResultProcess.context = this.getContext();

	}


	@Override
	public void onStart() {

		super.onStart();

		// All of this setup runs again on every onStart, so each return to the fragment reloads
		// the sector and registers another search watcher on the same box.
		listView = (ListView)view.findViewById(R.id.sectorList);
		listView.setFastScrollEnabled(true);
		
		searchBar = (NxGEditText)view.findViewById(R.id.sectorSearch);
		searchBar.setDefault();

		new LoadSector().execute();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
									int position, long id) {
				addingItemToProfile(view);
				
			}
		});

		searchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
			
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable searchText) {
				// The sector is set again before every filter pass, so search results stay within
				// this fragment's sector. With no scrips loaded there is no adapter to filter.
				if(adapter==null) return;
				adapter.setSector(sector);
				adapter.getFilter().filter(searchText);
			}
		});

	}

	public void addingItemToProfile(View view){
		addingItemToProfile(this, view);
	}

	/**
	 * Queues the tapped row's scrip in Logs.tempUserList and toasts the outcome over the
	 * fragment's activity. The All and Market tabs queue their scrips through this too.
	 */
	static void addingItemToProfile(Fragment fragment, View view){

		// The 50-scrip cap counts Logs.userSubscribeList and the scrips queued in Logs.tempUserList.
		if(Logs.userSubscribeList.size()+Logs.tempUserList.size()<AppConfig.marketWatchScripCount){
			TextView txtScrip = (TextView) view.findViewById(R.id.symbol);
			TextView txtMarket = (TextView) view.findViewById(R.id.market_name);

			String scrip = txtScrip.getText().toString().trim();
			// The market is the text of the row's market_name view.
			String market = txtMarket.getText().toString().trim();
			ScripBean sb = new ScripBean(scrip,market);

			// Subscribed scrips are matched as "scrip:market" strings, queued ones as ScripBean
			// objects; for a row showing ABC on market X the first check looks for the string
			// "ABC:X".
			if(Logs.userSubscribeList.contains(scrip+":"+market) ||    Logs.tempUserList.contains(sb)){

				LayoutInflater inflater = fragment.getLayoutInflater(bundle);

				View layout = inflater.inflate(R.layout.toast_warning,(ViewGroup)fragment.getActivity().findViewById(R.id.toast_layout_root));
				TextView text = (TextView) layout.findViewById(R.id.toastText);
				text.setText(scrip + " already exists in Profile!");
				Toast toast = new Toast(fragment.getActivity());
				toast.setGravity(Gravity.CENTER_VERTICAL,0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();


			}
			else{

				Logs.tempUserList.add(sb);

				LayoutInflater inflater = fragment.getLayoutInflater(bundle);

				View layout = inflater.inflate(R.layout.toast_warning,(ViewGroup)fragment.getActivity().findViewById(R.id.toast_layout_root));
				TextView text = (TextView) layout.findViewById(R.id.toastText);
				text.setText(scrip + " added to your Profile!");
				Toast toast = new Toast(fragment.getActivity());
				toast.setGravity(Gravity.CENTER_VERTICAL,0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();

			}

		}
		else{

			LayoutInflater inflater = LayoutInflater.from(view.getContext());

			View layout = inflater.inflate(R.layout.toast_warning,(ViewGroup)fragment.getActivity().findViewById(R.id.toast_layout_root));
			TextView text = (TextView) layout.findViewById(R.id.toastText);
			text.setText("You can't add more than 50 scrips!");
			Toast toast = new Toast(fragment.getActivity());
			toast.setGravity(Gravity.CENTER_VERTICAL,0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();

		}
	}


	/**
	 * Shows a non-cancelable spinner, builds the adapter in the background, sets it on the list
	 * through runOnUiThread and dismisses the spinner once doInBackground returns.
	 */
	private class LoadSector extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A dialog left from an earlier load is dismissed first so only one spinner is on
			// screen.
			if(pDialog!=null) {
				pDialog.dismiss();
				pDialog=null;
			}

			// creating new progress dialog
			pDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);

			pDialog.setCancelable(false);
			//Set the progress dialog message
			pDialog.setMessage("Please wait!");

			//Set the style to spinning
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			//Show the dialog
			pDialog.show();
		}
		@Override
		protected Void doInBackground(String... arg0) {

			Thread.currentThread().setName("Loading Sector");

			// The if guards only the adapter construction; the runOnUiThread call below runs
			// either way, so with Logs.scripListAll empty the list gets whatever adapter already
			// holds, null on a first load, which is why afterTextChanged checks for null.
			if(!Logs.scripListAll.isEmpty())
			adapter = new ScripCustomBaseAdapter(getActivity(), Logs.sectorScrip.get(sector),"Sector");
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.setAdapter(adapter);
					}
				});
			return null;
		}
		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			// pDialog is assigned in onPreExecute, which runs before this on the same task.
			if((pDialog.isShowing()))
				pDialog.dismiss();
		}
	}

}
