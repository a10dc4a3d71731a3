/*
 * Displays ETF index entries as list rows through an ArrayAdapter built on inav_cell. getView
 * inflates a row only when no recycled view is given and caches six child views in a ViewHolder
 * kept as the row's tag. It fills five of them from the entry at that position in the
 * constructor's list, prefixing every value except the code with a label.
 */
package com.rensatra.eclear.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensatra.eclear.Beans.ETFIndicesBean;
import com.rensatra.eclear.Component.AutoResizeTextView;
import com.rensatra.eclear.R;

import java.util.List;

public class CustomAdapter extends ArrayAdapter<ETFIndicesBean> implements
        View.OnClickListener {
    /**
     * This is the same list handed to super, and getView reads its entries by position.
     */
    private List<ETFIndicesBean> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        AutoResizeTextView etf_code;
        TextView etf_TrdVolumeValue;
        AutoResizeTextView watch_inavTime;
        TextView etf_LastTradePrice;
        AutoResizeTextView inav;
        RelativeLayout watchChangeLayout;

    }

    public CustomAdapter(List<ETFIndicesBean> data, Context context) {
        super(context, R.layout.inav_cell, data);
        this.dataSet = data;
        this.mContext = context;

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * getView sets this to the position it most recently rendered.
     */
    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ETFIndicesBean etfIndicesBean = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the
        // view

        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            // Passing parent with false lets the parent supply layout parameters without attaching
            // the row, which is left to getView's caller.
            convertView = mInflater.inflate(R.layout.inav_cell, parent, false);
            viewHolder.etf_code = (AutoResizeTextView) convertView.findViewById(R.id.txtScrip);
            viewHolder.etf_TrdVolumeValue = (TextView) convertView.findViewById(R.id.txtVolume);
            viewHolder.watch_inavTime = (AutoResizeTextView) convertView.findViewById(R.id.watch_inavTime);
            viewHolder.etf_LastTradePrice = (TextView) convertView.findViewById(R.id.txtLastTradePrice);
            viewHolder.inav = (AutoResizeTextView) convertView.findViewById(R.id.txt_inav);
            viewHolder.watchChangeLayout = (RelativeLayout) convertView.findViewById(R.id.layout_market_change);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row carries the ViewHolder that was set as its tag when it was first
            // inflated.
            viewHolder = (ViewHolder) convertView.getTag();

        }

        lastPosition = position;
        // Reads from dataSet rather than using etfIndicesBean fetched above; both are taken by
        // position from the list given to the constructor.
        ETFIndicesBean dataModel = dataSet.get(position);
        viewHolder.etf_code.setText(dataModel.getEtf_code());
        // The label is concatenated with the getter's value, so a volume of 1500 shows as "Trd Vol
        // : 1500".
        viewHolder.etf_TrdVolumeValue.setText("Trd Vol : " + dataModel.getEtf_TrdVol());
        viewHolder.watch_inavTime.setText("INAV Time : " + dataModel.getINAV_time());
        viewHolder.etf_LastTradePrice.setText("Last Trd Price : " + dataModel.getEtf_lastTrdPrice());
        viewHolder.inav.setText("INAV : " + dataModel.getINAV());

        return convertView;
    }
}
