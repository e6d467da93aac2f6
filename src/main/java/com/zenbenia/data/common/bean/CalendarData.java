/*
 * Describes one calendar date of exchange events as a set of boolean markers plus the list of
 * per-exchange events for that date. The class only stores values through getters and setters and
 * computes none of the flags, which are filled in by whoever builds the object.
 */
package com.zenbenia.data.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 有交易所发生的事件日历数据
 */
public class CalendarData {

    // 日期
    private String date;
    private boolean inside;
    private boolean outside;
    // 是否存在消息提示
    private boolean hasTips;
    private boolean hasOnline;
    private boolean hasOutline;

    /**
     * May stay null until it is set, so read it through getExchangeDataList.
     */
    private List<CalendarExchangeData> exchangeDataList;

    public String getDate() {
        return date;
    }

    public List<CalendarExchangeData> getExchangeDataList() {
        // A null list yields a fresh empty list, so callers can iterate without a null check.
        // Items added to that returned list are not kept unless setExchangeDataList is called.
        return exchangeDataList == null ? new ArrayList<>() : exchangeDataList;
    }

    public boolean isHasOnline() {
        return hasOnline;
    }

    public boolean isHasOutline() {
        return hasOutline;
    }

    public boolean isHasTips() {
        return hasTips;
    }

    public boolean isInside() {
        return inside;
    }

    public boolean isOutside() {
        return outside;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setExchangeDataList(List<CalendarExchangeData> exchangeDataList) {
        this.exchangeDataList = exchangeDataList;
    }

    public void setHasOnline(boolean hasOnline) {
        this.hasOnline = hasOnline;
    }

    public void setHasOutline(boolean hasOutline) {
        this.hasOutline = hasOutline;
    }

    public void setHasTips(boolean hasTips) {
        this.hasTips = hasTips;
    }

    public void setInside(boolean inside) {
        this.inside = inside;
    }

    public void setOutside(boolean outside) {
        this.outside = outside;
    }
}
