/*
 * Groups the widgets of one activity-log row, with header and separator, as public fields; it has
 * no behaviour.
 */
package com.rensatra.eclear.ViewHolder;

import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ActivityLogView {
    public TableRow header;
    public TextView orderNo, scrip, time, action, market, traded, remaining, volumeTotal, priceTotal;
    public RelativeLayout separator;
}
