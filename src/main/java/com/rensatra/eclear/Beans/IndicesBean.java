/*
 * Filled only at construction: the nine-argument constructor sets every field and the class has
 * getters but no setters, so a bean built with the no-argument constructor keeps every field null.
 */
package com.rensatra.eclear.Beans;

/**
 * One index as shown: its name, level and change, the day's high and low with their changes,
 * and the market volume and value texts (e.g. "123.4m").
 */
public class IndicesBean {
    private String indexName;
    private String index;
    private String indexChange;
    private String high;
    private String highChange;
    private String low;
    private String lowChange;
    private String marketVolume;
    private String value;

    /**
     * Leaves all nine fields null, and with no setters they cannot be filled afterwards.
     */
    public IndicesBean() {
    }

    /**
     * Stores the arguments in the order given with no checks, so a null or empty text is kept as
     * is and two swapped arguments are not detected.
     */
    public IndicesBean(String indexName, String index, String indexChange, String high, String highChange,
                       String low, String lowChange, String marketVolume, String value) {
        this.indexName = indexName;
        this.index = index;
        this.indexChange = indexChange;
        this.high = high;
        this.highChange = highChange;
        this.low = low;
        this.lowChange = lowChange;
        this.marketVolume = marketVolume;
        this.value = value;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getIndex() {
        return index;
    }

    public String getIndexChange() {
        return indexChange;
    }

    public String getHigh() {
        return high;
    }

    public String getHighChange() {
        return highChange;
    }

    public String getLow() {
        return low;
    }

    public String getLowChange() {
        return lowChange;
    }

    public String getMarketVolume() {
        return marketVolume;
    }

    public String getValue() {
        return value;
    }
}
