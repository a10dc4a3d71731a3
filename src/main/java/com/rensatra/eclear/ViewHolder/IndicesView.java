/*
 * Public references to the widgets that display one index: its value, change, high, low, value and
 * volume figures, and an arrow image; no logic.
 */
package com.rensatra.eclear.ViewHolder;

import android.widget.ImageView;
import android.widget.TextView;

public class IndicesView {
    public TextView mainIndexName;
    public TextView mainIndex;
    public TextView mainIndexChange;
    public TextView mainIndexChangePercentage;
    public TextView mainHigh;
    public TextView mainHighChange;
    public TextView mainHighChangePercentage;
    public TextView mainLow;
    public TextView mainLowChange;
    public TextView mainLowChangePercentage;
    public TextView mainValue;
    public TextView mainVolume;
    public ImageView highLowArrow;
}
