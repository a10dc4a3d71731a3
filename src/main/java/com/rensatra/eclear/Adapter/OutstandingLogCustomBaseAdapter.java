/*
 * Lists outstanding order log entries and lets the user cancel one by tapping its row. refill
 * replaces the rows and triggers a redraw; getView then builds a fresh row for every position and
 * colors its border and scrip text by whether the entry is a buy. The cancel button and the
 * remaining-quantity text both carry their row index as a tag and share this adapter as click
 * listener. onClick reads that index back and opens CancelActivity with the order number of that
 * row.
 */
package com.rensatra.eclear.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensatra.eclear.Beans.LogsBean;
import com.rensatra.eclear.Component.AutoResizeTextView;
import com.rensatra.eclear.Order.CancelActivity;
import com.rensatra.eclear.R;
import com.rensatra.eclear.ViewHolder.OutstandingView;

import java.util.ArrayList;

public class OutstandingLogCustomBaseAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private ArrayList<LogsBean> rows = new ArrayList<LogsBean>();
    private LayoutInflater mInflater = null;
    /**
     * One holder object is shared by all rows and overwritten on every getView, so it only ever
     * reflects the row bound last and is never read after getView returns.
     */
    private OutstandingView holder = new OutstandingView();
    public OutstandingLogCustomBaseAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // A new row is inflated on every call and convertView is ignored, so tags and listeners
        // set below always start on fresh views.
        convertView = mInflater.inflate(R.layout.outstanding_log_cell, null);
        holder.scrip = (AutoResizeTextView) convertView.findViewById(R.id.txtScrip);
        holder.market = (TextView) convertView.findViewById(R.id.txtMarket);
        holder.orderNo = (TextView) convertView.findViewById(R.id.txtOrderNo);
        holder.time = (TextView) convertView.findViewById(R.id.txtTime);
        holder.price = (TextView) convertView.findViewById(R.id.txtBuyTotal);
        holder.remaining = (TextView) convertView.findViewById(R.id.txtSellAverage);
        holder.btnCancel = (ImageButton) convertView.findViewById(R.id.btnCancel);
        holder.separator = (RelativeLayout) convertView.findViewById(R.id.layoutScrip);
        // The two clickable views get the row index as their tag because onClick has no other way
        // to learn which row was tapped.
        holder.btnCancel.setOnClickListener(this);
        holder.btnCancel.setTag(position);
        holder.remaining.setOnClickListener(this);
        holder.remaining.setTag(position);
        LogsBean bean = rows.get(position);

        holder.scrip.setText(bean.scrip);
        holder.market.setText(bean.market);
        // Called after setText so the text is sized to fit the new scrip string.
        holder.scrip.resizeText();
        holder.orderNo.setText(bean.orderNo);
        holder.time.setText(bean.time);
        holder.price.setText(bean.price);
        holder.remaining.setText(bean.remaining);

        // Only a type equal to "Buy" in any case gets the buy border and color; every other value,
        // including an empty one, gets the sell styling.
        if(bean.type.equalsIgnoreCase("Buy")) {

            holder.separator.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.border_buy));
            holder.scrip.setTextColor(convertView.getResources().getColor(R.color.buy));
        }
        else {

            holder.separator.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.border_sell));
            holder.scrip.setTextColor(convertView.getResources().getColor(R.color.sell));
        }

        return convertView;
    }

    /**
     * Synchronized so refills do not interleave; the incoming list is copied into rows, which the
     * click handler also reads, so a tag is only valid while rows is unchanged.
     */
    public synchronized void refill(ArrayList<LogsBean> data) {
        rows.clear();
        rows.addAll(data);

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
    	// the tag holds the row position of the clicked view
    	Integer position = (Integer) v.getTag();
    	// The tapped row's order number is passed under the "OrderNumber" key, and the Context
    	// given to the constructor starts the activity.
    	Intent intent = new Intent(context, CancelActivity.class);
    	intent.putExtra("OrderNumber", rows.get(position.intValue()).orderNo);
    	context.startActivity(intent);
    }
}
