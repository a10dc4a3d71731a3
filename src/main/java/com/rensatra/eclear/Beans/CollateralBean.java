/*
 * A plain holder of public string fields with no methods; callers read and write the fields
 * directly, and any field not set stays null.
 */
package com.rensatra.eclear.Beans;

/**
 * One collateral row, every value as display text.
 */
public class CollateralBean {
    public String scrip;
    public String pendingSell;
    public String totalQuantity;
    public String soldQuantity;
    public String avgBuyRate;
    public String avgSellRate;
    public String percent;
    public String marginizedValue;
    public String MTM_Price;
    public String MTM_Amount;
    public String settledProfitLoss;
    public String unsettledProfitLoss;
}
