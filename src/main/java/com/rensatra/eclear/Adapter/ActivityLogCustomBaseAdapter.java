/*
 * Binds a list of LogsBean order-log entries to the rows of a list view. refill replaces the held
 * rows and notifies the view, and the framework then calls getCount and getView. getView inflates
 * the activity_log_cell layout and copies each bean's text fields into it. It then colors the
 * header, the scrip text and the separator by whether the entry's type is Buy. A single
 * ActivityLogView held in a field is overwritten on every getView call.
 */
package com.rensatra.eclear.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rensatra.eclear.Beans.LogsBean;
import com.rensatra.eclear.Component.AutoResizeTextView;
import com.rensatra.eclear.R;
import com.rensatra.eclear.ViewHolder.ActivityLogView;

import java.util.ArrayList;

public class ActivityLogCustomBaseAdapter extends BaseAdapter {

    private ArrayList<LogsBean> rows = new ArrayList<>();

    private LayoutInflater mInflater = null;

    private Context context;

    /**
     * One holder is shared by all rows. Each call refills it from the newly inflated view, and it
     * is never set as a tag, so it only references the last row built.
     */
    private ActivityLogView holder = new ActivityLogView();

    public ActivityLogCustomBaseAdapter(Context context) {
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
        // The position doubles as the id, so an id names a slot rather than an entry, and it
        // points at a different entry after refill.
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A new row is inflated on every call, so the passed convertView is replaced rather
            // than reused.
            convertView = mInflater.inflate(R.layout.activity_log_cell, null);

            holder.scrip = (TextView) convertView.findViewById(R.id.txtScrip);
            holder.market = (TextView) convertView.findViewById(R.id.txtMarket);
            holder.orderNo = (TextView) convertView.findViewById(R.id.txtOrderNo);
            holder.time = (AutoResizeTextView) convertView.findViewById(R.id.txtTime);
            holder.priceTotal = (TextView) convertView.findViewById(R.id.txtTotal);
            holder.action = (TextView) convertView.findViewById(R.id.txtAction);
            holder.volumeTotal = (TextView) convertView.findViewById(R.id.txtTotal2);
            holder.traded = (TextView) convertView.findViewById(R.id.txtTraded);
            holder.remaining = (TextView) convertView.findViewById(R.id.txtRemaining);
            holder.header = (TableRow) convertView.findViewById(R.id.layoutHeader);
            holder.separator = (RelativeLayout) convertView.findViewById(R.id.layoutSeparator);

            LogsBean bean = rows.get(position);

            holder.scrip.setText(bean.scrip);
            holder.market.setText(bean.market);
            holder.orderNo.setText(bean.orderNo);
            holder.time.setText(bean.time);
            holder.volumeTotal.setText(bean.totalVolume);
            holder.priceTotal.setText(bean.price);
            holder.traded.setText(bean.traded);
            holder.action.setText(bean.action);
            holder.remaining.setText(bean.remaining);
            // The comparison ignores case, so "buy" or "BUY" also get the buy colors. Any other
            // value, including "Sell" or an empty string, takes the sell branch, and a null type
            // throws here and lands in the catch.
            if (bean.type.equalsIgnoreCase("Buy")) {
                int colorBuy = convertView.getResources().getColor(R.color.buy);
                holder.header.setBackgroundResource(R.drawable.border_buy);

                holder.scrip.setTextColor(colorBuy);
                holder.separator.setBackgroundColor(colorBuy);
            } else {
                holder.header.setBackgroundResource(R.drawable.border_sell);

                holder.scrip.setTextColor(convertView.getResources().getColor(R.color.sell));
                holder.separator.setBackgroundColor(convertView.getResources().getColor(R.color.sell));
            }
        } catch (Exception e) {
            // The exception is only printed. The method still returns convertView, which is either
            // the new row, possibly half filled, or the caller's view if inflation itself threw.
            e.printStackTrace();
        }

        return convertView;
    }

    public synchronized void refill(ArrayList<LogsBean> data) {
        // Clearing first leaves the adapter holding exactly the elements of data, in order, so an
        // empty list empties the view.
        rows.clear();
        rows.addAll(data);
        notifyDataSetChanged();

    }
}
