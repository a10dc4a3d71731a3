/*
 * A mutable holder of five string fields, each with a getter and setter that only read or store
 * the value, so a new bean has every field null.
 */
package com.rensatra.eclear.Beans;

/**
 * One ETF row of the INAV list, every value kept as the server's text.
 */
public class ETFIndicesBean {
    private String etf_code;
    private String etf_TrdVol;
    private String etf_lastTrdPrice;
    /**
     * Kept as text like the other fields, so any parsing or comparison of the value is left to the
     * caller.
     */
    private String INAV;
    private String INAV_time;

    public String getEtf_code() {
        return etf_code;
    }

    public void setEtf_code(String etf_code) {
        this.etf_code = etf_code;
    }

    public String getEtf_TrdVol() {
        return etf_TrdVol;
    }

    public void setEtf_TrdVol(String etf_TrdVol) {
        this.etf_TrdVol = etf_TrdVol;
    }

    public String getEtf_lastTrdPrice() {
        return etf_lastTrdPrice;
    }

    public void setEtf_lastTrdPrice(String etf_lastTrdPrice) {
        this.etf_lastTrdPrice = etf_lastTrdPrice;
    }

    public String getINAV() {
        return INAV;
    }

    public void setINAV(String INAV) {
        this.INAV = INAV;
    }

    public String getINAV_time() {
        return INAV_time;
    }

    public void setINAV_time(String INAV_time) {
        this.INAV_time = INAV_time;
    }
}
