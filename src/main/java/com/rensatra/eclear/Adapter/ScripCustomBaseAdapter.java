/*
 * Feeds a scrip list that can be searched and fast-scrolled by first letter. The constructor takes
 * the starting items and builds the section tables; the filter then matches typed text against the
 * full scrip list held in Logs, and on the UI thread replaces the displayed list and rebuilds
 * those tables. The section tables map each row to a letter index and each letter to its first
 * row, which the list's fast scroller reads through the SectionIndexer methods. Sector and market
 * values are only stored and returned for the owner.
 */
package com.rensatra.eclear.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rensatra.eclear.Beans.ScripBean;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.OtherUtils.Utilities;
import com.rensatra.eclear.R;
import com.rensatra.eclear.ViewHolder.ScripView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScripCustomBaseAdapter extends BaseAdapter implements Filterable,
        SectionIndexer {

    /**
     * Holds the list given to the constructor; result is what getCount, getItem and getView
     * actually show, and the filter replaces only result.
     */
    List<ScripBean> allItems = new ArrayList<ScripBean>();
    List<ScripBean> result = new ArrayList<ScripBean>();

    LayoutInflater mInflater = null;

    /**
     * sectionForPosition has one entry per row of the indexed list; positionForSection and
     * sectionsList have one entry per distinct first letter, all in the order letters first
     * appear.
     */
    ArrayList<Integer> sectionForPosition = new ArrayList<Integer>();
    ArrayList<Integer> positionForSection = new ArrayList<Integer>();
    HashMap<String, Integer> sectionsMap = new HashMap<String, Integer>();
    ArrayList<String> sectionsList = new ArrayList<String>();

    String searchType="Scrip";


    Context context;
    private String sector="", market="";

    // this method will prepare variables used in #getPositionForSection and #getSectionForPosition

    private void initSectionIndexer(List<ScripBean> listItems) {

        for (int i = 0; i < listItems.size(); i++) {
            String objectString = listItems.get(i).toString();
            // Keys come from each bean's toString, so the letter shown depends on how ScripBean
            // renders itself; an empty string adds no section.
            if(objectString.length()>0){
                objectString=objectString.substring(0,1).toUpperCase();
                if (!sectionsMap.containsKey(objectString)) {
                    // the section is not in the sectionsMap yet
                    sectionsMap.put(objectString, sectionsMap.size());
                    // also add the section letter to the sectionsList
                    sectionsList.add(objectString);
                }
            }
        }

        // Every row gets one entry so sectionForPosition stays aligned with row indexes; an empty
        // string falls into section 0.
        for (int i = 0; i < listItems.size(); i++) {
            String objectString = listItems.get(i).toString();
            if(objectString.length()>0){
                objectString = objectString.substring(0, 1).toUpperCase();
                if (sectionsMap.containsKey(objectString)) {
                    sectionForPosition.add(sectionsMap.get(objectString));
                } else {
                    // Add empty section
                    sectionForPosition.add(0);
                }
            } else {
                // Add empty section
                sectionForPosition.add(0);
            }
        }

        // For each section the scan takes the lowest row index carrying it; a section with no row
        // keeps the 0 placeholder.
        for (int i = 0; i < sectionsMap.size(); i++) {
            positionForSection.add(0);

            for (int j = 0; j < listItems.size(); j++) {
                // first position belonging to section i
                Integer section = sectionForPosition.get(j);
                if (section == i) {
                    positionForSection.set(i, j);
                    break;
                }
            }
        }

    }

    /**
     * The same list reference becomes both the full list and the shown list; a null list leaves
     * both empty and builds no sections.
     */
    public ScripCustomBaseAdapter(Context context, List<ScripBean> items, String searchType) {
        this.context = context;
        this.searchType=searchType;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (items != null) {

            this.allItems = items;
            this.result = items;

            initSectionIndexer(items);
        }
    }

    @Override
    public int getCount() {
        return this.result.size();
    }

    @Override
    public Object getItem(int position) {
        return this.result.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ScripView holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_scrip, null);

            holder = new ScripView();
            holder.scripTextView = (TextView) convertView.findViewById(R.id.symbol);
            holder.scripNameTextView = (TextView) convertView.findViewById(R.id.symbol_name);
            holder.marketTextView = (TextView) convertView.findViewById(R.id.market);
            holder.sectorNameTextView = (TextView) convertView.findViewById(R.id.sector_name);

            convertView.setTag(holder);
        } else {
            holder = (ScripView) convertView.getTag();
        }

        ScripBean rowItem = (ScripBean) getItem(position);

        holder.scripTextView.setText(rowItem.getScrip());
        holder.scripNameTextView.setText(rowItem.getScripName());
        holder.marketTextView.setText(rowItem.getMarket());
        ((TextView) convertView.findViewById(R.id.market_name)).setText(rowItem.getMarket());
        holder.sectorNameTextView.setText(rowItem.getSectorName());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                // Filter calls this on the UI thread and it swaps in the new list. The section
                // tables are rebuilt for it, so fast-scroll letters match the filtered list.
                result = (List<ScripBean>) results.values;
                sectionForPosition.clear();
                positionForSection.clear();
                sectionsMap.clear();
                sectionsList.clear();
                initSectionIndexer(result);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Filter runs this off the UI thread and passes the result to publishResults,
                // which is the only place result is replaced.
                FilterResults results = new FilterResults();
                ArrayList<ScripBean> filteredScrips = new ArrayList<ScripBean>();

                // match the upper-cased constraint against every known scrip
                constraint = constraint.toString().toUpperCase();
                // Searches Logs.scripListAll, not allItems, so matches can include scrips never
                // given to this adapter; a substring match on upper-cased text means "tat" finds
                // "TATA" anywhere in the string.
                for (int i = 0; i < Logs.scripListAll.size(); i++) {
                    if (Logs.scripListAll.get(i).toString().toUpperCase().contains(constraint)) {
                        filteredScrips.add(Logs.scripListAll.get(i));
                    }
                }

                results.count = filteredScrips.size();
                results.values = filteredScrips;

                return results;
            }
        };

        return filter;
    }

    @Override
    public Object[] getSections() {
        return sectionsList.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // An out-of-range section index is passed to Utilities.handleException and the method then
        // returns 0, scrolling to the top.
        int position=0;
        try {
           position=positionForSection.get(sectionIndex);
        } catch(Exception e){
            Utilities.handleException(e);
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // No range check here: position must be within the rows last indexed or get throws.
        return sectionForPosition.get(position);
    }

    /**
     * The sector and market values are kept for the owner only; nothing in this adapter reads them
     * when filtering or binding.
     */
    public String getSector() {
        return this.sector;
    }

    public void setSector(String sector) {
        this.sector=sector;
    }

    public String getMarket() {
        return this.market;
    }

    public void setMarket(String market) {
        this.market=market;
    }
}
