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
import com.rensatra.eclear.R;
import com.rensatra.eclear.ViewHolder.TradeLogView;

import java.util.ArrayList;

/**
 * List adapter for trade log rows. Each row is tinted by its type: buy colors for "Buy", sell
 * colors for anything else.
 */
public class TradeLogCustomBaseAdapter extends BaseAdapter {

    private ArrayList<LogsBean> rows = new ArrayList<>();

    private LayoutInflater mInflater = null;

    private Context context;

    /**
     * One holder shared by every getView call; it only points at the views of the row being
     * bound.
     */
    private TradeLogView holder = new TradeLogView();

    public TradeLogCustomBaseAdapter(Context context) {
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

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A new row is inflated on every call, so the shared holder is filled again each time.
            convertView = mInflater.inflate(R.layout.trade_log_cell, null);

            holder.scrip = (TextView) convertView.findViewById(R.id.txtScrip);
            holder.market = (TextView) convertView.findViewById(R.id.txtMarket);
            holder.orderNo = (TextView) convertView.findViewById(R.id.txtOrderNo);
            holder.time = (TextView) convertView.findViewById(R.id.txtTime);
            holder.volume = (TextView) convertView.findViewById(R.id.txtVolume);
            holder.fill = (TextView) convertView.findViewById(R.id.txtFill);
            holder.remaining = (TextView) convertView.findViewById(R.id.txtRemaining);
            holder.price = (TextView) convertView.findViewById(R.id.txtPrice);
            holder.value = (TextView) convertView.findViewById(R.id.txtValue);
            holder.header = (TableRow) convertView.findViewById(R.id.layoutHeader);
            holder.separator = (RelativeLayout) convertView.findViewById(R.id.layoutSeparator);

            LogsBean bean = rows.get(position);

            holder.scrip.setText(bean.scrip);
            holder.market.setText(bean.market);
            holder.orderNo.setText(bean.orderNo);
            holder.time.setText(bean.time);
            holder.volume.setText(bean.totalVolume);
            holder.fill.setText(bean.fill);
            holder.remaining.setText(bean.remaining);
            holder.price.setText(bean.price);
            holder.value.setText(bean.value);
            // Same rule as the activity log: "Buy" in any case is a buy, every other type a sell.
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
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Copies the references from data into this adapter's own list. Synchronized so two refills
     * cannot interleave their clear and addAll.
     */
    public synchronized void refill(ArrayList<LogsBean> data) {
        rows.clear();
        rows.addAll(data);
        notifyDataSetChanged();
    }
}
