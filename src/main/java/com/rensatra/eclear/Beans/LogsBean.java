package com.rensatra.eclear.Beans;

/**
 * One row of the trade, outstanding or activity log, every value as display text. Each log
 * fills only the fields it has.
 */
public class LogsBean {
    public String scrip;
    public String market;
    public String orderNo;
    public String client_order_no;
    public String time;
    public String type;
    public String action;
    public String price;
    public String value;
    public String fill;
    public String totalVolume;
    public String traded;
    public String remaining;
}
