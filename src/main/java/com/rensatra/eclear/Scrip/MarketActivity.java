package com.rensatra.eclear.Scrip;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

	String[] strArr;
	ListView listView;
	MarketCustomBaseAdaptor baseAdapter;
	ScripCustomBaseAdapter scripAdapter;
	MarketActivity.ViewHolder holder;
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
		strArr = Arrays.copyOf(objArr, objArr.length, String[].class);

		//sort array
		Arrays.sort(strArr);

		market = null;
		baseAdapter = new MarketCustomBaseAdaptor(getActivity(), strArr);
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
			ScripActivity.addingItemToProfile(this, v);
		}
	}

	private class MarketCustomBaseAdaptor extends BaseAdapter {
		Context context;
		String[] strArr;

		public MarketCustomBaseAdaptor(Context context, String[] strArr) {
			this.context = context;
			this.strArr = strArr;
		}

		@Override
		public int getCount() {
			return strArr.length;
		}

		@Override
		public Object getItem(int i) {
			return strArr[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View vi = convertView;

			// Recycled rows reuse the ViewHolder stored in the tag.
			if (convertView == null) {
				vi = mInflater.inflate(R.layout.listitem_sector, null);

				holder = new MarketActivity.ViewHolder();

				holder.marketName = (TextView) vi.findViewById(R.id.sectorName);

				vi.setTag(holder);
			} else
				holder = (MarketActivity.ViewHolder) vi.getTag();

			holder.marketName.setText(strArr[position]);

			return vi;
		}

	}

	private class ViewHolder {
		TextView marketName;
	}
}
