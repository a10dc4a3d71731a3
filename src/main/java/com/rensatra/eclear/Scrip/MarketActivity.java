package com.rensatra.eclear.Scrip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.rensatra.eclear.Adapter.ScripCustomBaseAdapter;
import com.rensatra.eclear.Beans.ScripBean;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * The "Market" tab: lists the keys of Logs.marketScrip in sorted order. Tapping a market shows
 * that market's scrips in the same list, and tapping a scrip queues it for the user's profile.
 * The market list comes back whenever the fragment starts again.
 */
public class MarketActivity extends ListFragment {

	String[] markets;
	ListView listView;
	ArrayAdapter<String> baseAdapter;
	ScripCustomBaseAdapter scripAdapter;
	/**
	 * The market whose scrips are listed, or null while the markets themselves are listed.
	 */
	String market;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_sector, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume points PingPongCallResultProcess at this fragment's context.
		PingPongCallResultProcess.context = getContext();
	}

	@Override
	public void onStart() {
		super.onStart();

		//Enable fast scrolling on the listview
		listView = getListView();
		listView.setFastScrollEnabled(true);

		//Convert set to array
		Set<String> set = Logs.marketScrip.keySet();
		Object[] objArr = set.toArray();
		markets = Arrays.copyOf(objArr, objArr.length, String[].class);

		//sort array
		Arrays.sort(markets);

		market = null;
		baseAdapter = new ArrayAdapter<String>(getActivity(), R.layout.listitem_sector, R.id.sectorName, markets);
		setListAdapter(baseAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		if (market == null) {
			market = (String) l.getItemAtPosition(position);

			// The adapter gets a copy, so a scrip reload (which appends to the lists of
			// Logs.marketScrip on another thread) cannot change the list under the ListView.
			scripAdapter = new ScripCustomBaseAdapter(getActivity(), new ArrayList<ScripBean>(Logs.marketScrip.get(market)), "Market");
			scripAdapter.setMarket(market);
			setListAdapter(scripAdapter);
		} else {
			SectorSub.addingItemToProfile(this, v);
		}
	}
}
