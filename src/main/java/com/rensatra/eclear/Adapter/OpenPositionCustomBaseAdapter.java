/*
 * Shows open-position records in an Android list, one row per record, with thirteen text fields
 * per row. Callers pass a whole list to refill, which swaps the adapter's rows and tells the list
 * to redraw; the list then pulls rows through getCount and getView. getView either inflates a new
 * row and caches its TextViews in an OpenPositionView stored as the view's tag, or takes the
 * cached holder from a recycled row, and then copies each bean field into its matching TextView.
 */
package com.rensatra.eclear.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.eclear.Beans.OpenPositionBean;
import com.rensatra.eclear.R;
import com.rensatra.eclear.ViewHolder.OpenPositionView;

import java.util.ArrayList;

public class OpenPositionCustomBaseAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<OpenPositionBean> rows = new ArrayList<OpenPositionBean>();
    private LayoutInflater mInflater = null;

    public OpenPositionCustomBaseAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The row index serves as the id, so ids shift whenever refill changes the order or size
        // of the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The fresh holder is only kept on the inflate path; on the recycle path it is replaced by
        // the one in the view's tag.
        OpenPositionView holder = new OpenPositionView();
        if (convertView == null) {
            // Each TextView is looked up once per inflated row; only the setText calls below run
            // on every bind.
            convertView = mInflater.inflate(R.layout.open_position_cell, null);
            holder.scrip = (TextView) convertView.findViewById(R.id.txtScrip);
            holder.netQty = (TextView) convertView.findViewById(R.id.txtNetQty);
            holder.buyTotal = (TextView) convertView
                    .findViewById(R.id.txtBuyTotal);
            holder.buyAverage = (TextView) convertView
                    .findViewById(R.id.txtBuyAverage);
            holder.buyPending = (TextView) convertView
                    .findViewById(R.id.txtBuyPending);
            holder.sellTotal = (TextView) convertView
                    .findViewById(R.id.txtSellTotal);
            holder.sellAverage = (TextView) convertView
                    .findViewById(R.id.txtSellAverage);
            holder.sellPending = (TextView) convertView
                    .findViewById(R.id.txtSellPending);
            holder.transactionAmount = (TextView) convertView
                    .findViewById(R.id.txtTransactionAmount);
            holder.MTM_Price = (TextView) convertView
                    .findViewById(R.id.txtMTMPrice);
            holder.MTM_Amount = (TextView) convertView
                    .findViewById(R.id.txtMTMAmount);
            holder.settledProfitLoss = (TextView) convertView
                    .findViewById(R.id.txtSettledProfitLoss);
            holder.unsettledProfitLoss = (TextView) convertView
                    .findViewById(R.id.txtUnsettledProfitLoss);

            convertView.setTag(holder);
        } else {
            holder = (OpenPositionView) convertView.getTag();
        }

        // Every field is written each time, so no text from a previously bound position survives
        // in a recycled row.
        OpenPositionBean bean = rows.get(position);
        holder.scrip.setText(bean.scrip);
        holder.netQty.setText(bean.netQty);
        holder.buyTotal.setText(bean.buyTotal);
        holder.buyAverage.setText(bean.buyAverage);
        holder.buyPending.setText(bean.buyPending);
        holder.sellTotal.setText(bean.sellTotal);
        holder.sellAverage.setText(bean.sellAverage);
        holder.sellPending.setText(bean.sellPending);
        holder.transactionAmount.setText(bean.transactionAmount);
        holder.MTM_Price.setText(bean.MTM_Price);
        holder.MTM_Amount.setText(bean.MTM_Amount);
        holder.settledProfitLoss.setText(bean.settledProfitLoss);
        holder.unsettledProfitLoss.setText(bean.unsettledProfitLoss);
        return convertView;
    }

    /**
     * Synchronized so concurrent refills cannot mix their contents; the incoming list's elements
     * are copied, and a null list throws after the old rows are cleared.
     */
    public synchronized void refill(ArrayList<OpenPositionBean> data) {
        rows.clear();
        rows.addAll(data);

        notifyDataSetChanged();
    }
}
