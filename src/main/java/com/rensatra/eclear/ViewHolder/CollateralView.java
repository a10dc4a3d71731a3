/*
 * Public references to the text fields of one collateral row; no logic.
 */
package com.rensatra.eclear.ViewHolder;

import android.widget.TextView;

public class CollateralView {
    public TextView scrip, marginizedValue, totalQuantity, soldQuantity, pendingSell,  avgBuyRate, avgSellRate, MTM_Price, MTM_Amount, settledProfitLoss, unsettledProfitLoss, percent;
}
