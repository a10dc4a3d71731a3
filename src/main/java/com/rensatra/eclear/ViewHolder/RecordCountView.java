/*
 * Holds the single text field that shows a record count.
 */
package com.rensatra.eclear.ViewHolder;

import android.widget.TextView;

public class RecordCountView {
    public TextView textView;
}
