/*
 * Serializable row data for one recording, stored as nine display strings plus the inherited type
 * tag. The constructor fills every field and marks the row as ITEM_TYPE_RECORDER. The getters and
 * setters then read or replace single fields without any parsing or checks.
 */
package com.ixlaren.tachograph.TachographUI.adaptor;

import java.io.Serializable;

public class RecordModel extends ListItem implements Serializable {
    private String xh;
    private String quality;
    private String time;

    public String getXh() {
        return xh;
    }

    public void setXh(String xh) {
        this.xh = xh;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    private String lock;
    private String size;
    private String compress;

    public String getCompress() {
        return compress;
    }

    public void setCompress(String compress) {
        this.compress = compress;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    private String route;

    private String period;
    private String recordType;

    /**
     * All nine parameters are Strings, so arguments are matched only by position; passing them in
     * a different order still compiles and silently puts values in the wrong fields.
     */
    public RecordModel(String xh, String quality, String time, String lock, String size,String compress,String route,String period,String recordType) {
        // Set here rather than by callers, so every RecordModel carries the recorder row type from
        // construction.
        this.type = recycleViewAdapter.ITEM_TYPE.ITEM_TYPE_RECORDER;

        this.xh = xh;
        this.quality = quality;
        this.time = time;
        this.lock = lock;
        this.size = size;
        this.compress = compress;
        this.route=route;
        this.period=period;
        this.recordType=recordType;
    }

}
