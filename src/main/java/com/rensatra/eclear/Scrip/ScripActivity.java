package com.rensatra.eclear.Scrip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.rensatra.eclear.Adapter.ScripCustomBaseAdapter;
import com.rensatra.eclear.Beans.ScripBean;
import com.rensatra.eclear.Component.NxGEditText;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.R;

import java.util.ArrayList;

/**
 * The "All" tab: lists every scrip in Logs.scripListAll. Tapping a row queues that scrip for the
 * user's profile, and the search bar filters the list.
 */
public class ScripActivity extends Fragment {

	View view;

	ListView listView;
	NxGEditText searchBar;
	ScripCustomBaseAdapter adapter;

	private ProgressDialog pDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sector_list, container, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Ping-pong results go to the screen currently visible.
		PingPongCallResultProcess.context = this.getContext();
	}

	@Override
	public void onStart() {

		super.onStart();

		listView = (ListView) view.findViewById(R.id.sectorList);
		listView.setFastScrollEnabled(true);

		searchBar = (NxGEditText) view.findViewById(R.id.sectorSearch);
		searchBar.setDefault();

		// Rebuilt every time the fragment starts, so a reattached tab shows the current list.
		new LoadScrip().execute();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
									int position, long id) {
				SectorSub.addingItemToProfile(ScripActivity.this, view);
			}
		});

		searchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable searchText) {
				// The adapter's filter searches the whole of Logs.scripListAll.
				adapter.getFilter().filter(searchText);
			}
		});

	}

	private class LoadScrip extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (pDialog != null)
				pDialog = null;

			pDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			// Not cancelable, so the list cannot be touched until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.setMessage("Please wait!");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(String... arg0) {

			Thread.currentThread().setName("Loading All Scrip");

			// The adapter gets a copy, so a scrip reload (which clears and refills
			// Logs.scripListAll on another thread) cannot change the list under the ListView.
			adapter = new ScripCustomBaseAdapter(getActivity(), new ArrayList<ScripBean>(Logs.scripListAll), "All");
			// The ListView may only be touched on the UI thread.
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
			if (pDialog.isShowing())
				pDialog.dismiss();
		}
	}

}
