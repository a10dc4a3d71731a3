/*
 * Public references to the widgets of one trade-log row, with header and separator.
 */
package com.rensatra.eclear.ViewHolder;

import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class TradeLogView {
    public TableRow header;
    public RelativeLayout separator;
    public TextView time, orderNo, scrip, market, fill, price, value, volume, remaining;
}
