/*
 * Holds the four text fields that describe one scrip.
 */
package com.rensatra.eclear.ViewHolder;

import android.widget.TextView;

public class ScripView {
    public TextView scripTextView;
    public TextView scripNameTextView;
    public TextView marketTextView;
    public TextView sectorNameTextView;
}
