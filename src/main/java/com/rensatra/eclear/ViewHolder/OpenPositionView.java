/*
 * Public references to the text fields of one open-position row; no logic.
 */
package com.rensatra.eclear.ViewHolder;

import android.widget.TextView;

public class OpenPositionView{
    public TextView scrip, netQty, buyPending, sellPending, buyTotal, sellTotal, buyAverage, sellAverage, MTM_Price, MTM_Amount;
    public TextView transactionAmount, settledProfitLoss, unsettledProfitLoss;
}
