/*
 * Holds the single text field that shows a market's name.
 */
package com.rensatra.eclear.ViewHolder;

import android.widget.TextView;

public class MarketView {
    public TextView marketName;
}
