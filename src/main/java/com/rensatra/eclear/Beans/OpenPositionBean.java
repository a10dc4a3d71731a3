/*
 * A plain holder of public string fields with no methods or constructor logic, so every field
 * starts null and callers assign only the ones they have.
 */
package com.rensatra.eclear.Beans;

/**
 * One open position row, every value as display text.
 */
public class OpenPositionBean {
    public String scrip;
    public String netQty;
    public String buyTotal;
    public String buyAverage;
    public String buyPending;
    public String sellTotal;
    public String sellAverage;
    public String sellPending;
    public String MTM_Price;
    public String MTM_Amount;
    public String transactionAmount;
    public String settledProfitLoss;
    public String unsettledProfitLoss;
}
