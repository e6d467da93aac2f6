/*
 * All state is static and guarded by the class lock. Answers run on the single daemon thread LIB,
 * so they arrive after the calling method returns and in submission order. S_Init chooses the file
 * or asset and must come first, otherwise S_StartUp returns -1. S_StartUp clears the session,
 * loads the JSON and reports the connect events. Subscriptions succeed only while online, for
 * contracts both granted and present in the file. A watcher rereads a changed file every 200 ms,
 * and send routes state events to the event callback if one is set, and events 32, 64, 120 and 122
 * to the quote or history callback.
 */
package com.star.mobile;

/*
 * STAND-IN for the quote data SDK's native library (StarApiAndroid) and its quote servers, which
 * can't be had. It serves a market data file instead of a server: plates, commodities, contracts,
 * quote snapshots (five levels), minute, daily K-line and tick history, and quote accounts.
 * The file is named by the system property "estar.market.file" (a file path, watched for changes)
 * or else by the manifest meta-data "ESTAR_MARKET_FILE" (an asset name).
 * It answers through JNICallBack.Invoke in its own plain encoding (see ByteToObjectUtil), pushes
 * quote event 32 when a subscribed snapshot changes in the file, and can be told to drop and
 * restore its connection. Market data entitlement is bought from the vendor: this stand-in grants
 * none; only a test's own S_GrantPermission call grants one.
 */

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StarApiAndroid {

    private static final int QUOTE = 81;
    private static final int HIS_QUOTE = 72;
    private static final String ADDR = "{\"ip\":\"127.0.0.1\",\"port\":0,\"name\":\"market data file\"}";

    private static final ScheduledExecutorService LIB = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StarApi");
        t.setDaemon(true);
        return t;
    });

    private static JNICallBack eventCb, quoteCb, hisQuoteCb, newsCb, tradeCb;
    private static Context context;
    private static String filePath, assetName;
    private static ScheduledFuture<?> watcher;
    private static long fileStamp;

    private static JSONObject market;
    private static boolean online;
    private static String quoteUser;
    private static final Set<String> granted = new HashSet<>();
    private static final Set<String> quoteSubs = new HashSet<>();
    private static final Set<String> hisSubs = new HashSet<>();
    private static final Map<String, Set<Long>> minuteDays = new HashMap<>();

    public static void S_RegEvent(JNICallBack cb) {
        eventCb = cb;
    }

    public static void S_RegQuoteData(JNICallBack cb) {
        quoteCb = cb;
    }

    public static void S_RegHisQuoteData(JNICallBack cb) {
        hisQuoteCb = cb;
    }

    public static void S_RegNewsData(JNICallBack cb) {
        newsCb = cb;
    }

    public static void S_RegTradeData(JNICallBack cb) {
        tradeCb = cb;
    }

    /**
     * @return 0, or -2 when no setting names a market data file
     */
    public static synchronized int S_Init(Context ctx, String sdkNo) {
        context = ctx;
        filePath = System.getProperty("estar.market.file");
        assetName = null;
        if (filePath == null || filePath.isEmpty()) {
            filePath = null;
            try {
                ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                        PackageManager.GET_META_DATA);
                assetName = info.metaData == null ? null : info.metaData.getString("ESTAR_MARKET_FILE");
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return filePath != null || assetName != null ? 0 : -2;
    }

    /**
     * Starts a fresh session: reads the file, then reports connect, code table version (86 load,
     * 85 save), login and init-complete for the quote and history streams.
     */
    public static synchronized int S_StartUp() {
        if (context == null) {
            return -1;
        }
        if (watcher != null) {
            watcher.cancel(false);
        }
        LIB.execute(() -> {
            synchronized (StarApiAndroid.class) {
                quoteUser = null;
                granted.clear();
                quoteSubs.clear();
                hisSubs.clear();
                minuteDays.clear();
                try {
                    market = load();
                } catch (IOException | JSONException e) {
                    online = false;
                    send(QUOTE, 4, 3, "", "", "", "market data file not readable: " + e.getMessage(), "");
                    send(HIS_QUOTE, 4, 3, "", "", "", "market data file not readable: " + e.getMessage(), "");
                    return;
                }
                connect();
                int version = market.optInt("version");
                send(QUOTE, 86, version, "", "", "", "", "");
                send(QUOTE, 34, 0, "", "", "", "", "");
                send(QUOTE, 85, version, "", "", "", "", "");
                send(HIS_QUOTE, 66, 0, "", "", "", "", "");
            }
        });
        if (filePath != null) {
            watcher = LIB.scheduleWithFixedDelay(StarApiAndroid::checkFile, 200, 200, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    private static void connect() {
        online = true;
        send(QUOTE, 1, 0, "A", "", "", "", ADDR);
        send(QUOTE, 33, 0, "", "", quoteUser == null ? "" : quoteUser, "", "");
        send(HIS_QUOTE, 1, 0, "A", "", "", "", ADDR);
        send(HIS_QUOTE, 65, 0, "", "", "", "", "");
    }

    /**
     * Drops (false) or restores (true) the connection to the "servers".
     */
    public static void S_SetOnline(boolean up) {
        LIB.execute(() -> {
            synchronized (StarApiAndroid.class) {
                if (market == null || up == online) {
                    return;
                }
                if (up) {
                    connect();
                } else {
                    online = false;
                    send(QUOTE, 3, 5, "A", "", "", "connection lost", ADDR);
                    send(HIS_QUOTE, 3, 5, "A", "", "", "connection lost", ADDR);
                }
            }
        });
    }

    /**
     * Test use only: grants the market data entitlement of one contract for this session.
     */
    public static synchronized void S_GrantPermission(String contractNo) {
        granted.add(contractNo);
    }

    public static synchronized boolean S_HasPermission(String contractNo) {
        return granted.contains(contractNo);
    }

    /**
     * The result arrives as quote event 122; a good login is followed by 33 for the account.
     */
    public static synchronized int S_QuoteLogin(String userNo, String password) {
        if (market == null) {
            return -1;
        }
        final String user = userNo == null ? "" : userNo;
        final String pwd = password == null ? "" : password;
        LIB.execute(() -> {
            synchronized (StarApiAndroid.class) {
                if (!online) {
                    send(QUOTE, 122, 3, "", "", user, "not connected", "");
                } else if (user.isEmpty() || pwd.isEmpty()) {
                    send(QUOTE, 122, 2, "", "", user, "empty account or password", "");
                } else if (!pwd.equals(find(market.optJSONArray("accounts"), "userNo", user, "password"))) {
                    send(QUOTE, 122, 1, "", "", user, "bad account or password", "");
                } else {
                    quoteUser = user;
                    send(QUOTE, 122, 0, "", "", user, "", "");
                    send(QUOTE, 33, 0, "", "", user, "", "");
                }
            }
        });
        return 0;
    }

    /**
     * @return 0, or -1 when no account is logged in
     */
    public static synchronized int S_QuoteLogout() {
        if (quoteUser == null) {
            return -1;
        }
        quoteUser = null;
        LIB.execute(() -> send(QUOTE, 33, 0, "", "", "", "", ""));
        return 0;
    }

    public static synchronized boolean S_IsQuoteLogin() {
        return quoteUser != null;
    }

    /**
     * @return 0 refused (offline, unknown contract, no entitlement), 1 subscribed, 2 snapshot ready
     */
    public static synchronized int S_SubQuote(String contractNo) {
        if (!serves(contractNo)) {
            return 0;
        }
        quoteSubs.add(contractNo);
        return path("quotes", contractNo) != null ? 2 : 1;
    }

    public static synchronized int S_UnSubQuote(String contractNo) {
        return quoteSubs.remove(contractNo) ? 1 : 0;
    }

    public static synchronized int S_UnSubAllQuote() {
        quoteSubs.clear();
        return 1;
    }

    /**
     * @return 0 refused, else 1 and history event 64 follows
     */
    public static synchronized int S_SubHisQuote(String contractNo) {
        if (!serves(contractNo)) {
            return 0;
        }
        hisSubs.add(contractNo);
        LIB.execute(() -> send(HIS_QUOTE, 64, 0, "", contractNo, "", "", ""));
        return 1;
    }

    public static synchronized int S_UnSubHisQuote(String contractNo) {
        minuteDays.remove(contractNo);
        return hisSubs.remove(contractNo) ? 1 : 0;
    }

    /**
     * One earlier trade date's minutes; event 120 follows. 0 when the history is not subscribed or
     * the file has no minutes of that date.
     */
    public static synchronized int S_SubMinQuote(String contractNo, long tradeDate) {
        Object days = online && hisSubs.contains(contractNo) ? path("minutes", contractNo) : null;
        if (!(days instanceof JSONObject) || !((JSONObject) days).has(String.valueOf(tradeDate))) {
            return 0;
        }
        Set<Long> asked = minuteDays.get(contractNo);
        if (asked == null) {
            minuteDays.put(contractNo, asked = new TreeSet<>());
        }
        asked.add(tradeDate);
        LIB.execute(() -> send(HIS_QUOTE, 120, 0, "", contractNo, "", "", ""));
        return 1;
    }

    public static synchronized int S_UnSubHisMinuteAll() {
        minuteDays.clear();
        return 1;
    }

    /**
     * What the library holds, as JSON: kind contract, commodity, plate (by number), plates (by
     * parent), snapshot (subscribed contracts), minutes, minuteDays, klines, ticks (history
     * subscribed contracts) and codetable. Null when there is none.
     */
    public static synchronized String S_GetData(String kind, String key) {
        if (market == null) {
            return null;
        }
        Object found = null;
        switch (kind) {
            case "contract":
                found = find(market.optJSONArray("contracts"), "contractNo", key, null);
                break;
            case "commodity":
                found = find(market.optJSONArray("commodities"), "commodityNo", key, null);
                break;
            case "plate":
                found = find(market.optJSONArray("plates"), "plateNo", key, null);
                break;
            case "plates":
                JSONArray all = market.optJSONArray("plates");
                JSONArray plates = new JSONArray();
                for (int i = 0; all != null && i < all.length(); i++) {
                    if (key.equals(all.optJSONObject(i).optString("parentPlateNo"))) {
                        plates.put(all.optJSONObject(i));
                    }
                }
                found = plates;
                break;
            case "snapshot":
                found = quoteSubs.contains(key) ? path("quotes", key) : null;
                break;
            case "minutes":
            case "klines":
            case "ticks":
                found = hisSubs.contains(key) ? path(kind, key) : null;
                break;
            case "minuteDays":
                found = new JSONArray(minuteDays.containsKey(key) ? minuteDays.get(key) : new TreeSet<>());
                break;
            case "codetable":
                JSONObject table = new JSONObject();
                try {
                    for (String name : new String[]{"version", "plates", "commodities", "contracts"}) {
                        table.put(name, market.opt(name));
                    }
                } catch (JSONException ignored) {
                }
                found = table;
                break;
            default:
                break;
        }
        return found == null ? null : found.toString();
    }

    private static boolean serves(String contractNo) {
        return online && contractNo != null && granted.contains(contractNo)
                && find(market.optJSONArray("contracts"), "contractNo", contractNo, null) != null;
    }

    private static Object path(String section, String key) {
        JSONObject object = market.optJSONObject(section);
        return object == null ? null : object.opt(key);
    }

    private static Object find(JSONArray array, String field, String value, String get) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optString(field).equals(value)) {
                return get == null ? item : item.opt(get);
            }
        }
        return null;
    }

    private static JSONObject load() throws IOException, JSONException {
        InputStream in;
        if (filePath != null) {
            File file = new File(filePath);
            fileStamp = file.lastModified() ^ file.length();
            in = new FileInputStream(file);
        } else {
            in = context.getAssets().open(assetName);
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = input.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    /**
     * Rereads a changed file: quote event 32 for each subscribed contract whose snapshot changed,
     * history event 64 for each history subscription whose data changed.
     */
    private static synchronized void checkFile() {
        File file = new File(filePath);
        if (market == null || !file.exists() || (file.lastModified() ^ file.length()) == fileStamp) {
            return;
        }
        JSONObject old = market;
        try {
            market = load();
        } catch (IOException | JSONException e) {
            return;
        }
        if (!online) {
            return;
        }
        for (String no : quoteSubs) {
            if (changed(old, market, "quotes", no)) {
                send(QUOTE, 32, 0, "", no, "", "", "");
            }
        }
        for (String no : hisSubs) {
            if (changed(old, market, "minutes", no) || changed(old, market, "klines", no)
                    || changed(old, market, "ticks", no)) {
                send(HIS_QUOTE, 64, 0, "", no, "", "", "");
            }
        }
    }

    private static boolean changed(JSONObject was, JSONObject now, String section, String key) {
        JSONObject wasSection = was.optJSONObject(section);
        JSONObject nowSection = now.optJSONObject(section);
        String wasValue = wasSection == null ? null : String.valueOf(wasSection.opt(key));
        String nowValue = nowSection == null ? null : String.valueOf(nowSection.opt(key));
        return wasValue == null ? nowValue != null : !wasValue.equals(nowValue);
    }

    /**
     * Head "src;event;errorCode;chain;dataKind;contractNo;userNo;kLineType;companyNo;addressNo;
     * tradeApi;errorText", body the data as JSON. Connection and state events go to the event
     * callback, data to the stream's own.
     */
    private static void send(int src, int event, int code, String kind, String contractNo,
                             String userNo, String text, String body) {
        boolean state = event != 32 && event != 64 && event != 120 && event != 122;
        JNICallBack cb = state && eventCb != null ? eventCb : src == QUOTE ? quoteCb : hisQuoteCb;
        if (cb == null) {
            return;
        }
        String head = src + ";" + event + ";" + code + ";0;" + kind + ";" + contractNo + ";" + userNo
                + ";;;;;" + text;
        cb.Invoke(head.getBytes(StandardCharsets.UTF_8), body.getBytes(StandardCharsets.UTF_8));
    }
}
