/*
 * Binds a list of row keys to market-watch cells, looking each key up in the shared
 * Logs.marketFeedBeanMap when the row is drawn rather than storing beans. refill replaces the keys
 * and asks the list to redraw. getView then inflates or recycles a cell, caches its child views in
 * a MarketWatchView tag and fills them from the found bean. When the key has no bean, it shows the
 * key's scrip and market with zero placeholders instead. Prices go through Logs.priceFormat and
 * volumes through Logs.volumeFormat, with colours chosen from the change sign and from each
 * field's ChangeStatus.
 */
package com.rensatra.eclear.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensatra.eclear.Beans.MarketFeedBean;
import com.rensatra.eclear.Component.AutoResizeTextView;
import com.rensatra.eclear.OtherUtils.ChangeStatus;
import com.rensatra.eclear.OtherUtils.Logs;
import com.rensatra.eclear.R;

import java.util.ArrayList;

public class MarketWatchCustomBaseAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    /**
     * Keys into Logs.marketFeedBeanMap, one per row in display order; refill is the only method
     * here that changes it.
     */
    private ArrayList<String> rows = new ArrayList<String>();
    private Context context;
    /**
     * Reassigned at the start of each getView, so it holds the cell being bound.
     */
    private MarketWatchView holder;

    public MarketWatchCustomBaseAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the row's key string, not its bean.
        return rows.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so an id follows the position rather than the key when refill
        // reorders keys.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        /**
         Here we are converting xml to view
         **/

        if (view == null) {
            view = mInflater.inflate(R.layout.market_watch_cell, null);

            /**
             Here we find all elements inside our XML
             and store them in the holder.
             **/

            holder = new MarketWatchView();

            holder.homeMarketName = (TextView) view
                    .findViewById(R.id.homeMarketName);

            holder.homeScrip = (AutoResizeTextView) view
                    .findViewById(R.id.homeScrip);

            holder.homeScripName = (AutoResizeTextView) view
                    .findViewById(R.id.homeScripName);

            holder.homeLastTradePrice = (TextView) view
                    .findViewById(R.id.homeLastTradePrice);

            holder.homeChange = (TextView) view
                    .findViewById(R.id.homeChange);

            holder.homeChangePercentage = (TextView) view
                    .findViewById(R.id.homeChangePercentage);

            holder.homeTotalTradeVol = (TextView) view
                    .findViewById(R.id.homeTotalTradeVol);

            holder.homeLastTradeVolValue = (TextView) view
                    .findViewById(R.id.homeLastTradeVolValue);

            holder.homeAverageValue = (TextView) view
                    .findViewById(R.id.homeAverageValue);

            holder.homeBuy = (TextView) view
                    .findViewById(R.id.homeBuy);

            holder.homeSell = (TextView) view
                    .findViewById(R.id.homeSell);

            holder.homeBuyVolume = (TextView) view
                    .findViewById(R.id.homeBuyVolume);

            holder.homeSellVolume = (TextView) view
                    .findViewById(R.id.homeSellVolume);

            holder.homeLowValue = (TextView) view.findViewById(R.id.homeLowValue);

            holder.homeHighValue = (TextView) view.findViewById(R.id.homeHighValue);

            holder.homeArrow = (ImageView) view.findViewById(R.id.homeArrow);

            view.setTag(holder);
        } else {

            holder = (MarketWatchView) view.getTag();
        }

        // Read at bind time, so a redrawn row shows the map's current bean for that key; a key
        // with no entry goes to the placeholder branch below.
        MarketFeedBean marketFeedBean = Logs.marketFeedBeanMap.get(rows.get(position));

        if(marketFeedBean!= null)
        {
            holder.homeScrip.setText(marketFeedBean.getScrip());
            holder.homeScrip.resizeText();
            holder.homeMarketName.setText(marketFeedBean.getMarket());
            holder.homeScripName.setText(marketFeedBean.getScripName());
            holder.homeScripName.resizeText();

            // Direction is read from the change's decimal string: a negative change picks the
            // downward arrow and pink and drops the minus from the shown price. The change text is
            // stripped of "-" in both branches.
            if (String.valueOf(marketFeedBean.getChange()).contains("-")) {
                holder.homeArrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.downward));
                holder.homeLastTradePrice.setTextColor(context.getResources().getColor(R.color.pink));
                holder.homeChange.setTextColor(context.getResources().getColor(R.color.pink));
                holder.homeLastTradePrice.setText(Logs.priceFormat.format(marketFeedBean.getLastTradePrice()).replace("-", ""));
                holder.homeChange.setText(Logs.priceFormat.format(marketFeedBean.getChange()).replace("-", ""));
            } else {
                holder.homeArrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.upward));
                holder.homeLastTradePrice.setTextColor(context.getResources().getColor(R.color.green));
                holder.homeChange.setTextColor(context.getResources().getColor(R.color.green));
                holder.homeLastTradePrice.setText(Logs.priceFormat.format(marketFeedBean.getLastTradePrice()));
                holder.homeChange.setText(Logs.priceFormat.format(marketFeedBean.getChange()).replace("-",""));
            }

            // A zero change skips the division and shows a green "(0.00%)".
            if (marketFeedBean.getChange()!=0.0) {
                // Change as a percentage of the previous price, taken as last trade price minus
                // change. Example: last 105 and change 5 give 5 / 100 * 100 = 5.0; last 95 and
                // change -5 give -5 / 100 * 100 = -5.0, shown pink without its minus.
                Double changePercentage = (marketFeedBean.getChange()/(marketFeedBean.getLastTradePrice()-(marketFeedBean.getChange()))) * 100;

                // The colour follows the formatted text, so it is pink only when Logs.priceFormat
                // keeps a minus sign in its output.
                if (Logs.priceFormat.format(changePercentage).contains("-")) {
                    holder.homeChangePercentage.setTextColor(context.getResources().getColor(R.color.pink));
                    holder.homeChangePercentage.setText("(" + Logs.priceFormat.format(changePercentage).replace("-", "") + "%)");
                } else {
                    holder.homeChangePercentage.setTextColor(context.getResources().getColor(R.color.green));
                    holder.homeChangePercentage.setText("(" +  Logs.priceFormat.format(changePercentage).replace("-","") + "%)");
                }
            } else {
                holder.homeChangePercentage.setTextColor(context.getResources().getColor(R.color.green));
                holder.homeChangePercentage.setText("(0.00%)");
            }

            holder.homeTotalTradeVol.setText(Logs.volumeFormat.format(marketFeedBean.getTotalTradeVolume()));
            holder.homeLastTradeVolValue.setText(Logs.volumeFormat.format(marketFeedBean.getLastTradeVolume()));
            holder.homeAverageValue.setText(Logs.priceFormat.format(marketFeedBean.getAverage()));

            // Each bid and ask field takes its colour from its own ChangeStatus: HIGH is green and
            // LOW is yellow. Any other status is light blue for buy fields and indigo for sell
            // fields. The text is the same in all three cases.
            if (marketFeedBean.isBuyGain.equals(ChangeStatus.HIGH)) {
                holder.homeBuy.setTextColor(context.getResources().getColor(R.color.green));
                holder.homeBuy.setText(Logs.priceFormat.format(marketFeedBean.getBuy()));
            } else if (marketFeedBean.isBuyGain.equals(ChangeStatus.LOW)) {
                holder.homeBuy.setTextColor(context.getResources().getColor(R.color.yellow));
                holder.homeBuy.setText(Logs.priceFormat.format(marketFeedBean.getBuy()));
            } else {
                holder.homeBuy.setTextColor(context.getResources().getColor(R.color.light_blue));
                holder.homeBuy.setText(Logs.priceFormat.format(marketFeedBean.getBuy()));
            }

            if (marketFeedBean.isSellGain.equals(ChangeStatus.HIGH)) {
                holder.homeSell.setTextColor(context.getResources().getColor(R.color.green));
                holder.homeSell.setText(Logs.priceFormat.format(marketFeedBean.getSell()));
            } else if (marketFeedBean.isSellGain.equals(ChangeStatus.LOW)) {
                holder.homeSell.setTextColor(context.getResources().getColor(R.color.yellow));
                holder.homeSell.setText(Logs.priceFormat.format(marketFeedBean.getSell()));
            } else {
                holder.homeSell.setTextColor(context.getResources().getColor(R.color.indigo));
                holder.homeSell.setText(Logs.priceFormat.format(marketFeedBean.getSell()));
            }

            // Volumes follow the same colour scheme but are formatted with Logs.volumeFormat.
            if (marketFeedBean.isBuyVolumeGain.equals(ChangeStatus.HIGH)) {
                holder.homeBuyVolume.setTextColor(context.getResources().getColor(R.color.green));
                holder.homeBuyVolume.setText(Logs.volumeFormat.format(marketFeedBean.getBuyVolume()));
            } else if (marketFeedBean.isBuyVolumeGain.equals(ChangeStatus.LOW)) {
                holder.homeBuyVolume.setTextColor(context.getResources().getColor(R.color.yellow));
                holder.homeBuyVolume.setText(Logs.volumeFormat.format(marketFeedBean.getBuyVolume()));
            } else {
                holder.homeBuyVolume.setTextColor(context.getResources().getColor(R.color.light_blue));
                holder.homeBuyVolume.setText(Logs.volumeFormat.format(marketFeedBean.getBuyVolume()));
            }

            if (marketFeedBean.isSellVolumeGain.equals(ChangeStatus.HIGH)) {
                holder.homeSellVolume.setTextColor(context.getResources().getColor(R.color.green));
                holder.homeSellVolume.setText(Logs.volumeFormat.format(marketFeedBean.getSellVolume()));
            } else if (marketFeedBean.isSellVolumeGain.equals(ChangeStatus.LOW)) {
                holder.homeSellVolume.setTextColor(context.getResources().getColor(R.color.yellow));
                holder.homeSellVolume.setText(Logs.volumeFormat.format(marketFeedBean.getSellVolume()));
            } else {
                holder.homeSellVolume.setTextColor(context.getResources().getColor(R.color.indigo));
                holder.homeSellVolume.setText(Logs.volumeFormat.format(marketFeedBean.getSellVolume()));
            }

            holder.homeLowValue.setText(Logs.priceFormat.format(marketFeedBean.getLow()));
            holder.homeHighValue.setText(Logs.priceFormat.format(marketFeedBean.getHigh()));
        } else {
            // The key has no bean yet, so it is split on ':' into scrip (first part) and market
            // (second). For example, "AAA:BBB" gives AAA and BBB, and limit -1 keeps an empty
            // market for "AAA:". A key without ':' leaves both blank.
            String rowKey = rows.get(position);
            if (rowKey.indexOf(":") >= 0) {
                holder.homeScrip.setText(rowKey.split("\\:", -1)[0]);
                holder.homeMarketName.setText(rowKey.split("\\:", -1)[1]);
            } else {
                holder.homeScrip.setText("");
                holder.homeMarketName.setText("");
            }

            holder.homeScripName.setText("");
            // A zero change shows as not falling: up arrow and green, as in the branch above.
            holder.homeArrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.upward));
            holder.homeLastTradePrice.setTextColor(context.getResources().getColor(R.color.green));
            holder.homeChange.setTextColor(context.getResources().getColor(R.color.green));
            holder.homeChangePercentage.setTextColor(context.getResources().getColor(R.color.green));
            // Placeholder zeros are literal text and don't pass through Logs.priceFormat or
            // Logs.volumeFormat.
            holder.homeLastTradePrice.setText("0.00");
            holder.homeChange.setText("0.00");
            holder.homeChangePercentage.setText("(0.00%)");
            holder.homeTotalTradeVol.setText("0.00");
            holder.homeLastTradeVolValue.setText("0.00");
            holder.homeAverageValue.setText("0.00");

            // Buy, sell and their volumes show "0" and keep the text colour the cell already has,
            // since this branch sets no colour for them.
            holder.homeBuy.setText("0");

            holder.homeSell.setText("0");

            holder.homeBuyVolume.setText("0");

            holder.homeSellVolume.setText("0");

            holder.homeLowValue.setText("0.00");

            holder.homeHighValue.setText("0.00");

        }

        // Sets the same holder that was just created or read from the tag.
        view.setTag(holder);
        return view;
    }

    /**
     * Copies the given keys into rows, so later changes to the caller's list don't reach the
     * adapter, then notifyDataSetChanged makes the attached list rebind its rows through getView.
     * synchronized serialises refill calls on this adapter.
     */
    public synchronized void refill(ArrayList<String> data) {
        rows.clear();
        rows.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Caches a cell's child views so findViewById runs once per inflated cell; it is stored as the
     * cell's tag and read back for recycled cells.
     */
    private static class MarketWatchView {

        public TextView homeMarketName;
        public AutoResizeTextView homeScrip;
        public AutoResizeTextView homeScripName;
        public TextView homeLastTradePrice;
        public TextView homeChange;
        public TextView homeChangePercentage;
        public TextView homeTotalTradeVol;
        public TextView homeLastTradeVolValue;
        public TextView homeAverageValue;
        public TextView homeBuy;
        public TextView homeSell;
        public TextView homeBuyVolume;
        public TextView homeSellVolume;
        public TextView homeLowValue;
        public TextView homeHighValue;
        public ImageView homeArrow;

    }
}
