/*
 * Shows CollateralBean rows in a list view using the view-holder pattern. refill swaps in a new
 * list and notifies the view. getView then either inflates collateral_cell and caches its twelve
 * TextView lookups in a CollateralView stored as the row's tag, or takes that cached holder back
 * from a recycled row. On both paths it copies the bean's twelve string fields into the holder's
 * views.
 */
package com.rensatra.eclear.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.eclear.Beans.CollateralBean;
import com.rensatra.eclear.R;
import com.rensatra.eclear.ViewHolder.CollateralView;

import java.util.ArrayList;

public class CollateralCustomBaseAdapter extends BaseAdapter {

    private ArrayList<CollateralBean> rows = new ArrayList<>();

    private LayoutInflater mInflater = null;

    private Context context;

    public CollateralCustomBaseAdapter(Context context) {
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
        // This new holder is thrown away when a recycled row supplies its own tagged holder.
        CollateralView holder = new CollateralView();

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views looked up once; later reuse of this row skips both steps.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.collateral_cell, null);

            holder.scrip = (TextView) convertView.findViewById(R.id.txtScrip);
            // Holder fields are paired with layout ids exactly as written here, e.g. pendingSell
            // with txtNetQty and MTM_Price with txtTransactionAmount. Below, each holder field
            // gets the bean field of the same name, whatever its id.
            holder.pendingSell = (TextView) convertView.findViewById(R.id.txtNetQty);
            holder.totalQuantity = (TextView) convertView.findViewById(R.id.txtBuyTotal);
            holder.soldQuantity = (TextView) convertView.findViewById(R.id.txtBuyAverage);
            holder.avgSellRate = (TextView) convertView.findViewById(R.id.txtSellTotal);
            holder.avgBuyRate = (TextView) convertView.findViewById(R.id.txtSellAverage);
            holder.percent = (TextView) convertView.findViewById(R.id.txtMTMPrice);
            holder.marginizedValue = (TextView) convertView.findViewById(R.id.txtMTMAmount);
            holder.MTM_Price = (TextView) convertView.findViewById(R.id.txtTransactionAmount);
            holder.MTM_Amount = (TextView) convertView.findViewById(R.id.txtMTM_Amount);
            holder.settledProfitLoss = (TextView) convertView.findViewById(R.id.txtSettledProfitLoss);
            holder.unsettledProfitLoss = (TextView) convertView.findViewById(R.id.txtUnsettledProfitLoss);
            // The tag is how the else branch finds the cached lookups when this view comes back
            // for reuse.
            convertView.setTag(holder);
        } else {
            holder = (CollateralView) convertView.getTag();
        }

        // Every value is set on both paths, so a recycled row never keeps text from the bean it
        // showed before.
        CollateralBean bean = rows.get(position);

        holder.scrip.setText(bean.scrip);
        holder.pendingSell.setText(bean.pendingSell);
        holder.totalQuantity.setText(bean.totalQuantity);
        holder.soldQuantity.setText(bean.soldQuantity);
        holder.avgSellRate.setText(bean.avgSellRate);
        holder.avgBuyRate.setText(bean.avgBuyRate);
        holder.percent.setText(bean.percent);
        holder.marginizedValue.setText(bean.marginizedValue);
        holder.MTM_Price.setText(bean.MTM_Price);
        holder.MTM_Amount.setText(bean.MTM_Amount);
        holder.settledProfitLoss.setText(bean.settledProfitLoss);
        holder.unsettledProfitLoss.setText(bean.unsettledProfitLoss);

        return convertView;
    }

    /**
     * synchronized only orders refill calls against each other, because getCount and getView do
     * not take the lock.
     */
    public synchronized void refill(ArrayList<CollateralBean> data) {
        rows.clear();
        rows.addAll(data);
        notifyDataSetChanged();
    }
}
