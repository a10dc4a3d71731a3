/*
 * Shows the sector names found in Logs.sectorScrip as a sorted list inside the Sector tab, and
 * opens a SectorSub screen for the tapped sector. The list is rebuilt in onStart, so detaching and
 * re-attaching this fragment shows freshly loaded data. It hides the host activity's tab bar
 * through the static ScripTabsFragmentActivity.mTabHost.
 */
package com.rensatra.eclear.Scrip;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.PingPongCallResultProcess;
import com.rensatra.eclear.R;

import java.util.Arrays;
import java.util.Set;

public class SectorActivity extends ListFragment {

    String[] sectors;
    ListView listView;
    SectorCustomBaseAdaptor baseAdapter;
    SectorActivity.ViewHolder holder;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_sector, container, false);
        // Hides the tab bar of the shared TabHost when this view is created.
        ScripTabsFragmentActivity.mTabHost.getTabWidget().setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onResume () {
        super.onResume();
        // Points the shared static context at this fragment's context each time it resumes.
        PingPongCallResultProcess.context = getContext();
    }


    /**
     * Runs on every start, so the adapter is rebuilt from whatever Logs.sectorScrip holds at that
     * time; an empty map gives an empty list.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        //Enable fast scrolling on the listview
        listView = (ListView) getActivity().findViewById(android.R.id.list);
        listView.setFastScrollEnabled(true);

        //Convert set to array
        Set<String> set = Logs.sectorScrip.keySet();
        Object [] objArr = set.toArray();
        sectors=new String[objArr.length];
        // Copies the keys into a String array, which replaces the array allocated on the line
        // above.
        sectors = Arrays.copyOf(objArr, objArr.length, String[].class);

        //sort array
        Arrays.sort(sectors);

        //Set list adapter for listview
        baseAdapter = new SectorCustomBaseAdaptor(getActivity(), sectors);
        setListAdapter(baseAdapter);



        //Item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

                String sector = (String) adapterView.getItemAtPosition(i);
                // An empty sector name opens nothing.
                if(sector.length() != 0)
                {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // SectorSub slides in from the right when added and slides out to the left
                    // when popped off the back stack.
                    ft.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_left);
                    SectorSub sectorSub = new SectorSub();

                    Bundle args = new Bundle();
                    args.putString("sector", sector);
                    sectorSub.setArguments(args);

                    // Added over this list rather than replacing it, and put on the back stack so
                    // going back removes SectorSub again.
                    ft.add(R.id.realtabcontent, sectorSub, "SectorSub");
                    ft.addToBackStack("SectorSub");
                    ft.commit();
                }
            }
        });

    }



    private class SectorCustomBaseAdaptor extends BaseAdapter {
        Context context;
        String [] sectors;

        public SectorCustomBaseAdaptor(Context context, String [] sectors) {
            this.context = context;
            this.sectors = sectors;
        }

        @Override
        public int getCount() {
            return sectors.length;
        }

        @Override
        public Object getItem(int i) {
            return sectors[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses a recycled row by reading its ViewHolder from the view's tag; only new rows are
         * inflated. The holder is stored in the fragment field and reassigned on each call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View vi=convertView;

            if(convertView==null) {
                vi = mInflater.inflate(R.layout.listitem_sector, null);

                holder = new SectorActivity.ViewHolder();

                holder.sectorName = (TextView) vi.findViewById(R.id.sectorName);

                vi.setTag(holder);
            } else
                holder = (SectorActivity.ViewHolder)vi.getTag();


            holder.sectorName.setText(sectors[position]);

            return vi;
        }

    }



    private class ViewHolder {
        TextView sectorName;
    }
}
