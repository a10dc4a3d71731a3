/*
 * Widgets of one outstanding-order row, including a resizing scrip label and a cancel button; no
 * logic.
 */
package com.rensatra.eclear.ViewHolder;

import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensatra.eclear.Component.AutoResizeTextView;

public class OutstandingView {
    public TextView orderNo, market, time, price, remaining;
    public AutoResizeTextView  scrip;
    public RelativeLayout separator;
    public ImageButton btnCancel;
}
