package com.rensatra.eclear.Beans;

/**
 * One scrip of a market, with its name and sector. Beans are looked up by getKey(),
 * "scrip:market".
 */
public class ScripBean {
    private String scrip;
    private String market;
    private String scripName;
    private String sectorName;

    public ScripBean() {
    }

    public ScripBean(String scrip, String market) {
        this.scrip = scrip;
        this.market = market;
    }

    public String getKey() {
        return scrip + ":" + market;
    }

    public String getScrip() {
        return scrip;
    }

    public void setScrip(String scrip) {
        this.scrip = scrip;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getScripName() {
        return scripName;
    }

    public void setScripName(String scripName) {
        this.scripName = scripName;
    }

    public String getSectorName() {
        return sectorName;
    }

    public void setSectorName(String sectorName) {
        this.sectorName = sectorName;
    }

    /**
     * The scrip symbol. The scrip list searches this text and indexes its sections by its first
     * letter.
     */
    @Override
    public String toString() {
        return scrip;
    }
}
