/*
 * Wraps the native StarApiAndroid class for the rest of the SDK: initDataAPI sets up the code
 * table, the library and the quote notifier, and startUpDataAPI then starts the library. Each
 * getter asks the library for JSON by a kind and a key through S_GetData and parses it with one
 * shared Gson into beans, while subscriptions return the library's result codes unchanged. Minute
 * and daily bars are read as raw Bar rows grouped by trade date, then either laid on a session
 * time axis for the minute chart or merged into K-line bars.
 */
package com.zenbenia.data.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.star.mobile.StarApiAndroid;
import com.zenbenia.data.api.callback.EsStarApiNotify;
import com.zenbenia.data.common.bean.Commodity;
import com.zenbenia.data.common.bean.Contract;
import com.zenbenia.data.quote.bean.HisDetailData;
import com.zenbenia.data.quote.bean.HisQuoteData;
import com.zenbenia.data.quote.bean.KLinePeriod;
import com.zenbenia.data.quote.bean.Plate;
import com.zenbenia.data.quote.bean.QuoteBetData;
import com.zenbenia.data.quote.bean.QuoteField;
import com.zenbenia.data.util.EsLog;
import com.zenbenia.database.codetable.CodeTable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 易盛数据 API: starts the native library and turns what it holds into the SDK's beans.
 */
public class EsDataApi {

    private static final String TAG = "EsDataApi";
    /**
     * One Gson serves every call; Gson instances are thread-safe, so concurrent reads can share
     * it.
     */
    private static final Gson GSON = new Gson();

    /**
     * Texts of the quote service's error codes.
     */
    private static final Map<Integer, String> QUOTE_ERRORS = new HashMap<>();

    static {
        // Filled once when the class loads and only read afterwards; codes not listed here fall
        // back to the received text in getErrorMessage.
        QUOTE_ERRORS.put(1, "账号或密码错误");
        QUOTE_ERRORS.put(2, "账号或密码不能为空");
        QUOTE_ERRORS.put(3, "行情服务器未连接");
        QUOTE_ERRORS.put(4, "合约不存在");
        QUOTE_ERRORS.put(5, "行情连接已断开");
    }

    /**
     * A bar as the library keeps it (minute, day or tick): time, open, high, low, close,
     * volume and open interest.
     */
    private static class Bar {
        /**
         * Gson fills these by their JSON names, so renaming a field breaks parsing. t starts with
         * the yyyyMMdd date; minute rows add HHmm, which minuteOfDay reads, while daily rows hold
         * the date alone.
         */
        String t;
        double o, h, l, c;
        /**
         * v sums into volume and weights the average price; p passes through as the open interest
         * of each output bar.
         */
        long v, p;
    }

    public static int initDataAPI(Context context, String sdkNo) {
        // Without a context or SDK number nothing is initialised and -1 comes back.
        if (context == null || TextUtils.isEmpty(sdkNo)) {
            EsLog.d(TAG, "initDataAPI: no context or sdkNo");
            return -1;
        }
        // The application context is preferred; the given context is used only when
        // getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        CodeTable.getInstance().init(app);
        int ret = StarApiAndroid.S_Init(app, sdkNo);
        // A negative library result is returned as is and initQuote is not called; any other
        // result becomes 0.
        if (ret < 0) {
            return ret;
        }
        EsStarApiNotify.getInstance().initQuote();
        return 0;
    }

    public static int startUpDataAPI() {
        return StarApiAndroid.S_StartUp();
    }

    public static void closeLog() {
        EsLog.setEnabled(false);
    }

    /**
     * The text for an error code: the quote service's own text for its known codes, else the
     * text received, else the bare code. Code 0 is no error.
     */
    public static String getErrorMessage(String api, int errorCode, String errorText) {
        if (errorCode == 0) {
            return errorText == null ? "" : errorText;
        }
        // Only errors from the QuoteApi source use the table, e.g. ("QuoteApi", 4, "x") gives
        // 合约不存在 while ("TradeApi", 4, "x") gives "x".
        String known = "QuoteApi".equals(api) ? QUOTE_ERRORS.get(errorCode) : null;
        if (known != null) {
            return known;
        }
        // With no text and no known code, e.g. code 99, the result is 错误码: 99.
        return TextUtils.isEmpty(errorText) ? "错误码: " + errorCode : errorText;
    }

    /**
     * 行情权限: whether market data of the contract has been bought.
     */
    public static boolean hasContractPermission(Contract contract) {
        // A null contract counts as no permission without asking the library.
        return contract != null && StarApiAndroid.S_HasPermission(contract.getContractNo());
    }

    public static int quoteLogin(String userNo, String password) {
        return StarApiAndroid.S_QuoteLogin(userNo, password);
    }

    public static int quoteLogout() {
        return StarApiAndroid.S_QuoteLogout();
    }

    public static boolean isQuoteLogin() {
        return StarApiAndroid.S_IsQuoteLogin();
    }

    public static Contract getQuoteContract(String contractNo) {
        // A contract is returned only with its commodity attached; if either record is missing or
        // the number is empty, read yields null and so does this method.
        Contract contract = read("contract", contractNo, Contract.class);
        if (contract == null) {
            return null;
        }
        Commodity commodity = read("commodity", contract.getCommodityNo(), Commodity.class);
        if (commodity == null) {
            return null;
        }
        contract.setCommodity(commodity);
        return contract;
    }

    /**
     * Plates under parentPlateNo; an empty parent gives the top plates.
     */
    public static List<Plate> getPlates(String parentPlateNo) {
        // A null parent is sent as the empty string; a null parse result becomes an empty list, so
        // callers can loop without a check.
        List<Plate> plates = GSON.fromJson(StarApiAndroid.S_GetData("plates",
                parentPlateNo == null ? "" : parentPlateNo), new TypeToken<List<Plate>>() {
        }.getType());
        return plates == null ? new ArrayList<>() : plates;
    }

    public static List<Contract> getPlateContracts(String plateNo) {
        List<Contract> contracts = new ArrayList<>();
        // Numbers the plate lists but getQuoteContract cannot resolve are skipped, so the result
        // can be shorter than the plate's list; an unknown plate gives an empty list.
        Plate plate = read("plate", plateNo, Plate.class);
        if (plate != null && plate.getContractNos() != null) {
            for (String no : plate.getContractNos()) {
                Contract contract = getQuoteContract(no);
                if (contract != null) {
                    contracts.add(contract);
                }
            }
        }
        return contracts;
    }

    /**
     * The commodity's trading sessions ("HHmm-HHmm"), the same on every trading date; null for
     * an unknown commodity.
     */
    public static List<String> getCalTimeBucketData(String commodityNo, long date) {
        // Null means the commodity is unknown and an empty list that it has no sessions; the
        // returned list is a fresh copy.
        Commodity commodity = read("commodity", commodityNo, Commodity.class);
        if (commodity == null) {
            return null;
        }
        return commodity.getTimeBuckets() == null ? new ArrayList<>()
                : new ArrayList<>(commodity.getTimeBuckets());
    }

    /**
     * @return 0 refused, 1 subscribed, 2 subscribed and a snapshot is ready
     */
    public static int subQuote(String contractNo) {
        return StarApiAndroid.S_SubQuote(contractNo);
    }

    public static int unSubQuote(String contractNo) {
        return StarApiAndroid.S_UnSubQuote(contractNo);
    }

    public static int unSubAllQuote() {
        return StarApiAndroid.S_UnSubAllQuote();
    }

    /**
     * @return 0 refused, 1 subscribed: HisQuoteEvent 64 follows when the history is there
     */
    public static int subHisQuote(String contractNo) {
        return StarApiAndroid.S_SubHisQuote(contractNo);
    }

    public static int unSubHisQuote(String contractNo) {
        return StarApiAndroid.S_UnSubHisQuote(contractNo);
    }

    /**
     * Asks for one earlier trade date's minutes; HisQuoteEvent 120 follows. 0 when refused.
     */
    public static int subMinQuote(String contractNo, long tradeDate) {
        return StarApiAndroid.S_SubMinQuote(contractNo, tradeDate);
    }

    public static int unSubHisMinuteAll() {
        return StarApiAndroid.S_UnSubHisMinuteAll();
    }

    public static QuoteBetData.Snapshot getSnapshot(String contractNo) {
        return read("snapshot", contractNo, QuoteBetData.Snapshot.class);
    }

    /**
     * 五档: [0] bids and [1] asks, five levels each, null where the book has no level.
     */
    public static QuoteField[][] getQuoteField(Contract contract) {
        // A null contract or a missing snapshot gives null for the whole book rather than empty
        // levels.
        QuoteBetData.Snapshot snapshot = contract == null ? null : getSnapshot(contract.getContractNo());
        if (snapshot == null) {
            return null;
        }
        return new QuoteField[][]{levels(snapshot.bid), levels(snapshot.ask)};
    }

    private static QuoteField[] levels(double[][] book) {
        QuoteField[] fields = new QuoteField[5];
        // At most five levels are copied; each row is price then quantity, and the quantity is
        // truncated to a long before becoming a BigInteger, e.g. {2359.4, 12.0} gives price 2359.4
        // and quantity 12. A null book leaves all five entries null.
        for (int i = 0; book != null && i < Math.min(5, book.length); i++) {
            fields[i] = new QuoteField(book[i][0], BigInteger.valueOf((long) book[i][1]));
        }
        return fields;
    }

    /**
     * The last count trades, newest first.
     */
    public static List<HisDetailData> getDetailData(Contract contract, int count) {
        List<HisDetailData> list = new ArrayList<>();
        List<Bar> ticks = contract == null ? null : bars("ticks", contract.getContractNo());
        // Walks the tick list from its end so the newest trade comes first, stopping at count;
        // with no ticks the start index -1 skips the loop, and a count of 0 or less gives an empty
        // list.
        for (int i = ticks == null ? -1 : ticks.size() - 1; i >= 0 && list.size() < count; i--) {
            Bar b = ticks.get(i);
            // The trade date is the first eight digits of the tick time, parsed as a yyyyMMdd
            // number.
            list.add(new HisDetailData(b.t, Long.parseLong(b.t.substring(0, 8)), b.c, b.v, b.p));
        }
        return list;
    }

    /**
     * Today's minutes over the commodity's sessions: minutes without a trade carry the last
     * price; minutes outside the traded span are not valid.
     */
    public static List<HisQuoteData> getMinData(Contract contract) {
        // Only the latest trade date, the TreeMap's last key, is laid out; no minute data at all
        // gives an empty list.
        TreeMap<String, List<Bar>> days = minuteDays(contract);
        if (days.isEmpty()) {
            return new ArrayList<>();
        }
        return daySlice(contract.getCommodity(), days.lastKey(), days.lastEntry().getValue());
    }

    /**
     * The minutes of the earlier trade dates asked for through subMinQuote, at most dayCount
     * of the latest, oldest first.
     */
    public static List<HisQuoteData> getLastMultiDayHisMinData(Contract contract, int dayCount) {
        List<HisQuoteData> list = new ArrayList<>();
        TreeMap<String, List<Bar>> days = minuteDays(contract);
        if (days.isEmpty() || dayCount <= 0) {
            return list;
        }
        // The library's list of dates already asked for decides which earlier days count, so days
        // present in the data but not asked for through subMinQuote are left out.
        List<Long> asked = GSON.fromJson(StarApiAndroid.S_GetData("minuteDays",
                contract.getContractNo()), new TypeToken<List<Long>>() {
        }.getType());
        List<String> dates = new ArrayList<>();
        // headMap excludes the latest date, which getMinData covers, so only earlier days are
        // candidates.
        for (String date : days.headMap(days.lastKey()).keySet()) {
            if (asked != null && asked.contains(Long.parseLong(date))) {
                dates.add(date);
            }
        }
        // Keeps the newest dayCount dates while leaving them in ascending order, e.g. five dates
        // with dayCount 2 take the last two; fewer dates than dayCount take them all.
        for (String date : dates.subList(Math.max(0, dates.size() - dayCount), dates.size())) {
            list.addAll(daySlice(contract.getCommodity(), date, days.get(date)));
        }
        return list;
    }

    /**
     * K线 of the period ('M' minutes from the minute history, 'D' days from the daily bars),
     * oldest first: start counts back from the newest bar, size is how many.
     */
    public static List<HisQuoteData> getKLineData(Contract contract, KLinePeriod period,
                                                  int start, int size) {
        List<HisQuoteData> bars = new ArrayList<>();
        // A null contract or period, or a slice of 0 or less, gives an empty list, since rows
        // cannot be grouped by such a slice.
        if (contract == null || period == null || period.getKLineSlice() <= 0) {
            return bars;
        }
        int slice = period.getKLineSlice();
        if (period.getKLineType() == 'D') {
            List<Bar> days = bars("klines", contract.getContractNo());
            // Daily bars are grouped by count, slice rows per bar, from the oldest; the last group
            // may be short, e.g. ten days with slice 3 give groups of 3, 3, 3 and 1. Each bar is
            // stamped with its last day's date padded to 17 digits.
            for (int i = 0; days != null && i < days.size(); i += slice) {
                List<Bar> group = days.subList(i, Math.min(days.size(), i + slice));
                Bar last = group.get(group.size() - 1);
                bars.add(merge(group, last.t + "000000000", Long.parseLong(last.t), 0));
            }
        } else if (period.getKLineType() == 'M') {
            for (Map.Entry<String, List<Bar>> day : minuteDays(contract).entrySet()) {
                // total runs over the whole day and is not reset between bars, so each bar
                // receives the day's volume up to its own end.
                long total = 0;
                List<Bar> group = new ArrayList<>();
                List<Bar> rows = day.getValue();
                for (int i = 0; i < rows.size(); i++) {
                    group.add(rows.get(i));
                    total += rows.get(i).v;
                    // Minute rows are grouped by clock bucket rather than by count: a bar ends
                    // where the next row falls into another minuteOfDay/slice bucket or the day
                    // ends, e.g. slice 5 puts 09:03 and 09:04 together and starts a new bar at
                    // 09:05. Groups never cross a trade date.
                    boolean end = i + 1 == rows.size()
                            || minuteOfDay(rows.get(i + 1).t) / slice != minuteOfDay(rows.get(i).t) / slice;
                    if (end) {
                        // Stamped with the bar's last minute plus five zeros, giving 17 digits,
                        // and dated by the day's key.
                        bars.add(merge(group, rows.get(i).t + "00000", Long.parseLong(day.getKey()), total));
                        group = new ArrayList<>();
                    }
                }
            }
        }
        // start counts back from the newest bar and size takes that many before it, keeping
        // oldest-first order, e.g. 100 bars with start 10 and size 20 give bars 70 to 89; if start
        // reaches past the oldest bar, or size is 0 or less, the list is empty.
        int end = bars.size() - Math.max(0, start);
        if (end <= 0 || size <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(bars.subList(Math.max(0, end - size), end));
    }

    /**
     * Formats a yyyyMMddHHmmssSSS time (shorter ones are padded): 10 gives "yyyy-MM-dd HH:mm",
     * 20 "yyyy-MM-dd", 21 "HH:mm:ss". Other codes or text that is not a time come back as given.
     */
    public static String formatTime(String time, int code) {
        // Text that is not 8 to 17 digits comes back unchanged, and null as an empty string.
        if (time == null || !time.matches("\\d{8,17}")) {
            return time == null ? "" : time;
        }
        // Padding to 17 digits with zeros lets a date-only value format too, e.g. an 8-digit date
        // with code 10 ends in 00:00.
        String padded = (time + "000000000").substring(0, 17);
        String date = padded.substring(0, 4) + "-" + padded.substring(4, 6) + "-" + padded.substring(6, 8);
        switch (code) {
            case 10:
                return date + " " + padded.substring(8, 10) + ":" + padded.substring(10, 12);
            case 20:
                return date;
            case 21:
                return padded.substring(8, 10) + ":" + padded.substring(10, 12) + ":" + padded.substring(12, 14);
            default:
                return time;
        }
    }

    /**
     * A null or empty key returns null without calling the library; null JSON also gives null.
     */
    private static <T> T read(String kind, String key, Class<T> type) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String json = StarApiAndroid.S_GetData(kind, key);
        return json == null ? null : GSON.fromJson(json, type);
    }

    /**
     * Null JSON from the library gives null rather than an empty list, so callers check for null
     * before looping.
     */
    private static List<Bar> bars(String kind, String contractNo) {
        String json = StarApiAndroid.S_GetData(kind, contractNo);
        return json == null ? null : GSON.<List<Bar>>fromJson(json, new TypeToken<List<Bar>>() {
        }.getType());
    }

    /**
     * Minute bars by trade date (yyyyMMdd), each day in time order.
     */
    private static TreeMap<String, List<Bar>> minuteDays(Contract contract) {
        // The TreeMap orders trade dates as text, which matches date order because they are
        // fixed-width yyyyMMdd, so lastKey is the latest day. Missing data or a null contract
        // gives an empty map.
        TreeMap<String, List<Bar>> days = new TreeMap<>();
        String json = contract == null ? null : StarApiAndroid.S_GetData("minutes", contract.getContractNo());
        if (json != null) {
            Map<String, List<Bar>> map = GSON.fromJson(json, new TypeToken<Map<String, List<Bar>>>() {
            }.getType());
            days.putAll(map);
        }
        return days;
    }

    private static int minuteOfDay(String time) {
        // Reads HH and mm at positions 8 to 12, e.g. a time ending in 0930 gives 570; daySlice
        // pads the HHmm session bounds with eight zeros so the same method serves them.
        return Integer.parseInt(time.substring(8, 10)) * 60 + Integer.parseInt(time.substring(10, 12));
    }

    private static HisQuoteData merge(List<Bar> group, String stamp, long tradeDate, long totalQty) {
        Bar first = group.get(0);
        Bar last = group.get(group.size() - 1);
        double high = first.h;
        double low = first.l;
        double amount = 0;
        long volume = 0;
        for (Bar b : group) {
            high = Math.max(high, b.h);
            low = Math.min(low, b.l);
            // Each close is weighted by its volume, so the average price is a volume-weighted
            // close; with no volume it falls back to the last close.
            amount += b.c * b.v;
            volume += b.v;
        }
        // A totalQty of 0 means no running total was given, as for daily bars, and the bar's own
        // volume is used instead; open interest is the last row's.
        return new HisQuoteData(stamp, tradeDate, first.o, high, low, last.c,
                volume == 0 ? last.c : amount / volume, volume, totalQty == 0 ? volume : totalQty,
                last.p, true);
    }

    private static List<HisQuoteData> daySlice(Commodity commodity, String date, List<Bar> rows) {
        // Indexes the day's rows by minute of day so each axis minute can look up its row; a later
        // row for the same minute replaces an earlier one.
        Map<Integer, Bar> byMinute = new HashMap<>();
        for (Bar b : rows) {
            byMinute.put(minuteOfDay(b.t), b);
        }
        // first and last bound the traded span; with no rows both are -1, so every axis minute
        // lies outside it and is marked not valid.
        int first = rows.isEmpty() ? -1 : minuteOfDay(rows.get(0).t);
        int last = rows.isEmpty() ? -1 : minuteOfDay(rows.get(rows.size() - 1).t);
        List<Integer> axis = new ArrayList<>();
        List<String> buckets = commodity.getTimeBuckets() == null
                ? Collections.<String>emptyList() : commodity.getTimeBuckets();
        for (String bucket : buckets) {
            // Each session "HHmm-HHmm" covers its start minute up to but not including its end,
            // e.g. 0900-1015 adds minutes 540 to 614.
            int from = minuteOfDay("00000000" + bucket.substring(0, 4));
            int to = minuteOfDay("00000000" + bucket.substring(5, 9));
            for (int m = from; m < to; m++) {
                axis.add(m);
            }
        }
        List<HisQuoteData> list = new ArrayList<>();
        long tradeDate = Long.parseLong(date);
        double amount = 0;
        long total = 0;
        Bar prev = null;
        for (int m : axis) {
            // Stamps are the date, HHmm and five zeros, the same 17-digit form as the K-line
            // minute bars.
            String stamp = String.format(java.util.Locale.US, "%s%02d%02d00000", date, m / 60, m % 60);
            Bar b = byMinute.get(m);
            // Minutes outside the traded span, and minutes with no row before any trade, get zero
            // prices, valid false and the running total so far.
            if (m < first || m > last || (b == null && prev == null)) {
                list.add(new HisQuoteData(stamp, tradeDate, 0, 0, 0, 0, 0, 0, total,
                        prev == null ? 0 : prev.p, false));
                continue;
            }
            if (b != null) {
                // amount and total accumulate across the whole day, so each minute's average is
                // the volume-weighted price since the open, while its own volume stays b.v.
                amount += b.c * b.v;
                total += b.v;
                prev = b;
                list.add(new HisQuoteData(stamp, tradeDate, b.o, b.h, b.l, b.c,
                        total == 0 ? b.c : amount / total, b.v, total, b.p, true));
            } else {
                // A minute inside the traded span with no row repeats the previous close as a flat
                // bar with zero volume, keeping the chart continuous.
                list.add(new HisQuoteData(stamp, tradeDate, prev.c, prev.c, prev.c, prev.c,
                        total == 0 ? prev.c : amount / total, 0, total, prev.p, true));
            }
        }
        return list;
    }
}
