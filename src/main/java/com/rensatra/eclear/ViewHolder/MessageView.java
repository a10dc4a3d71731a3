/*
 * Holds the single text field that shows a message.
 */
package com.rensatra.eclear.ViewHolder;

import android.widget.TextView;

public class MessageView {
    public TextView message;
}
