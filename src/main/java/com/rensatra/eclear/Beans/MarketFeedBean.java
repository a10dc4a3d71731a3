/*
 * A mutable holder of one feed row: prices and averages as doubles, volumes and trade counts as
 * longs, and scrip, market, name and a few status texts as strings. Most fields have a getter and
 * a setter, but state, direction, lastTradeTime, flag, totalTrade, closePrice and openPrice have
 * only setters, so they can be stored but not read back through this class. The five public
 * ChangeStatus fields are not computed here; callers assign them.
 */
package com.rensatra.eclear.Beans;

import com.rensatra.eclear.OtherUtils.ChangeStatus;

/**
 * One market feed row of a scrip. Beans are looked up by getKey(), "scrip:market". The
 * ChangeStatus fields tell how a value moved against the previous bean of the same key; they
 * start as UNCHANGED.
 */
public class MarketFeedBean {
    private String scrip;
    private String market;
    private String scripName;
    /**
     * Numeric fields start at 0 or 0.0 until set, so a value never supplied reads as zero rather
     * than as absent.
     */
    private long buyVolume;
    private double buy;
    private double sell;
    private long sellVolume;
    private String state;
    private String direction;
    /**
     * Stored as given by the caller; this class does not derive it from lastTradePrice or
     * closePrice.
     */
    private double change;
    private String lastTradeTime;
    private double lastTradePrice;
    private String flag;
    private double average;
    private double high;
    private double low;
    private long totalTrade;
    private long totalTradeVolume;
    /**
     * Set independently of totalTradeVolume; nothing here relates the two values to each other.
     */
    private long lastTradeVolume;
    private double closePrice;
    private double openPrice;

    /**
     * Public, and no method of this class reads or writes them, so each keeps UNCHANGED until a
     * caller assigns it.
     */
    public ChangeStatus isBuyGain = ChangeStatus.UNCHANGED;
    public ChangeStatus isSellGain = ChangeStatus.UNCHANGED;
    public ChangeStatus isBuyVolumeGain = ChangeStatus.UNCHANGED;
    public ChangeStatus isSellVolumeGain = ChangeStatus.UNCHANGED;
    public ChangeStatus isLastTradePriceGain = ChangeStatus.UNCHANGED;

    /**
     * Joins scrip and market with a colon, so scrip "ABC" in market "REG" gives "ABC:REG"; a null
     * scrip becomes the text "null", giving "null:REG".
     */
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

    public long getBuyVolume() {
        return buyVolume;
    }

    public void setBuyVolume(long buyVolume) {
        this.buyVolume = buyVolume;
    }

    public double getBuy() {
        return buy;
    }

    public void setBuy(double buy) {
        this.buy = buy;
    }

    public double getSell() {
        return sell;
    }

    public void setSell(double sell) {
        this.sell = sell;
    }

    public long getSellVolume() {
        return sellVolume;
    }

    public void setSellVolume(long sellVolume) {
        this.sellVolume = sellVolume;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public double getChange() {
        return change;
    }

    public void setChange(double change) {
        this.change = change;
    }

    public void setLastTradeTime(String lastTradeTime) {
        this.lastTradeTime = lastTradeTime;
    }

    public double getLastTradePrice() {
        return lastTradePrice;
    }

    public void setLastTradePrice(double lastTradePrice) {
        this.lastTradePrice = lastTradePrice;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public double getAverage() {
        return average;
    }

    public void setAverage(double average) {
        this.average = average;
    }

    public double getHigh() {
        return high;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public double getLow() {
        return low;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public void setTotalTrade(long totalTrade) {
        this.totalTrade = totalTrade;
    }

    public long getTotalTradeVolume() {
        return totalTradeVolume;
    }

    public void setTotalTradeVolume(long totalTradeVolume) {
        this.totalTradeVolume = totalTradeVolume;
    }

    public long getLastTradeVolume() {
        return lastTradeVolume;
    }

    public void setLastTradeVolume(long lastTradeVolume) {
        this.lastTradeVolume = lastTradeVolume;
    }

    public void setClosePrice(double closePrice) {
        this.closePrice = closePrice;
    }

    public void setOpenPrice(double openPrice) {
        this.openPrice = openPrice;
    }
}
