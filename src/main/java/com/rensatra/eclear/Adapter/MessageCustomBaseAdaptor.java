/*
 * Binds a list of message records to single-text rows for an Android list, giving each row its own
 * background and text colors according to the record's type. The owner first builds the adapter
 * with a Context, then hands it whole lists through refill, which replaces the rows and tells the
 * list to redraw. The list then calls getCount and getView for each visible position. getView
 * reuses a recycled row through its MessageView holder, writes the text with an optional time
 * prefix, and picks a color pair by matching the type string case-insensitively against a fixed
 * set of codes.
 */
package com.rensatra.eclear.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.eclear.Beans.MessageBean;
import com.rensatra.eclear.R;
import com.rensatra.eclear.ViewHolder.MessageView;

import java.util.ArrayList;

public class MessageCustomBaseAdaptor extends BaseAdapter {

        private Context context;
        /**
         * Backing rows that every getter and getView index into; it is only replaced through
         * refill, and starts empty, so getCount is 0 until the first refill.
         */
        private ArrayList<MessageBean> rows = new ArrayList<MessageBean>();
        /**
         * Obtained once from the Context's system service so getView can inflate rows without
         * looking it up on each call.
         */
        private LayoutInflater mInflater = null;

        public MessageCustomBaseAdaptor(Context context) {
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

        /**
         * The row's index doubles as its id, so ids are not stable across a refill that reorders
         * or changes the rows.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The same color pair is always written in one of the branches below, so a recycled row
         * never keeps the colors of the message it showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MessageView holder = null;
            // A null convertView means the list has no spare row: one is inflated and its TextView
            // is cached in a holder kept in the view's tag, so later reuse skips findViewById.
            if (convertView == null) {
                holder = new MessageView();
                // Inflated with a null parent, so the row's root layout parameters from the XML
                // are not applied against the list.
                convertView = mInflater.inflate(R.layout.message_cell, null);
                holder.message = (TextView) convertView.findViewById(R.id.txtMessage);

                convertView.setTag(holder);
            } else {
                holder = (MessageView) convertView.getTag();
            }

            // position must lie within rows; getTime and getType are called without a null check,
            // so each bean needs both set, an empty string being the accepted "no value".
            MessageBean bean = rows.get(position);
            String msg=bean.getMessage();
            // With a time the text becomes leading space, time, " - ", message: time "10:15" and
            // message "Order placed" show " 10:15 - Order placed"; an empty time shows the message
            // alone.
            if(bean.getTime().length()>0){
                msg=" "+bean.getTime()+" - "+bean.getMessage();
                holder.message.setText(msg);
            } else {
                holder.message.setText(bean.getMessage());
            }

            // Each test is full-string equality ignoring case, not a prefix test, so "sell"
            // matches only SELL and never SELLQ, and the order of the branches does not change
            // which one wins.
            if(bean.getType().equalsIgnoreCase("WELCOME")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.WELCOME_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.WELCOME_foreground));
            } else if(bean.getType().equalsIgnoreCase("BOUGHTOE")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.BOUGHTOE_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.BOUGHTOE_foreground));
            } else if(bean.getType().equalsIgnoreCase("SOLDOE")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.SOLDOE_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.SOLDOE_foreground));
            } else if(bean.getType().equalsIgnoreCase("BUYCP")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.BUYCP_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.BUYCP_foreground));
            } else if(bean.getType().equalsIgnoreCase("SELCP")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.SELCP_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.SELCP_foreground));
            } else if(bean.getType().equalsIgnoreCase("BUYP")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.BUYP_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.BUYP_foreground));
            } else if(bean.getType().equalsIgnoreCase("SELL")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.SELL_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.SELL_foreground));
            } else if(bean.getType().equalsIgnoreCase("BUYC")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.BUYC_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.BUYC_foreground));
            } else if(bean.getType().equalsIgnoreCase("SELC")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.SELC_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.SELC_foreground));
            } else if(bean.getType().equalsIgnoreCase("BUYQ")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.BUYQ_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.BUYQ_foreground));
            } else if(bean.getType().equalsIgnoreCase("SELLQ")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.SELLQ_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.SELLQ_foreground));
            } else if(bean.getType().equalsIgnoreCase("EIL")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.EIL_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.EIL_foreground));
            } else if(bean.getType().equalsIgnoreCase("OS")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.OS_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.OS_foreground));
            } else if(bean.getType().equalsIgnoreCase("OSTM")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.OSTM_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.OSTM_foreground));
            } else if(bean.getType().equalsIgnoreCase("MST")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.MST_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.MST_foreground));
            } else if(bean.getType().equalsIgnoreCase("REJECTED")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.REJECTED_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.REJECTED_foreground));
            } else if(bean.getType().equalsIgnoreCase("PNOR")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.PNOR_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.PNOR_foreground));
            } else if(bean.getType().equalsIgnoreCase("NOR")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.NOR_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.NOR_foreground));
            } else if(bean.getType().equalsIgnoreCase("FIL")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.FIL_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.FIL_foreground));
            } else if(bean.getType().equalsIgnoreCase("CXLREJ")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.CXLREJ_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.CXLREJ_foreground));
            } else if(bean.getType().equalsIgnoreCase("REJ")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.REJ_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.REJ_foreground));
            } else if(bean.getType().equalsIgnoreCase("PCHG")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.PCHG_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.PCHG_foreground));
            } else if(bean.getType().equalsIgnoreCase("CHG")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.CHG_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.CHG_foreground));
            } else if(bean.getType().equalsIgnoreCase("PCXL")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.PCXL_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.PCXL_foreground));
            } else if(bean.getType().equalsIgnoreCase("CXL")){
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.CXL_background));
                holder.message.setTextColor(context.getResources().getColor(R.color.CXL_foreground));
            } else {
                holder.message.setBackgroundColor(context.getResources().getColor(R.color.white));
                holder.message.setTextColor(context.getResources().getColor(R.color.black));
            }

            return convertView;
        }

        /**
         * Synchronized on the adapter, so two refills cannot interleave their clear and addAll;
         * the caller's list is copied into rows, and a later change to that list does not reach
         * the adapter until the next refill; a null list throws from addAll after rows has already
         * been cleared.
         */
        public synchronized void refill(ArrayList<MessageBean> data) {
            rows.clear();
            rows.addAll(data);

            // Must follow the copy so the list view re-reads getCount and redraws against the new
            // rows.
            notifyDataSetChanged();
        }
    }
