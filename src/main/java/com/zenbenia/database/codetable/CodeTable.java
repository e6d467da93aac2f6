/*
 * Keeps code table text in one file per version in the app's files directory and holds the last
 * one loaded in memory. init must run first, because without a Context both saving and loading
 * return without doing anything. saveDataToDB asks StarApiAndroid for the text and writes it out.
 * getDataFromDB reads a saved file back and records its version and text for the getters.
 */
package com.zenbenia.database.codetable;

import android.content.Context;

import com.star.mobile.StarApiAndroid;
import com.zenbenia.data.util.EsLog;
import com.zenbenia.data.util.EsSPHelperProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 代码表: the library's commodities, contracts and plates, kept on the device by version.
 */
public class CodeTable {

    private static final String TAG = "CodeTable";
    private static final CodeTable INSTANCE = new CodeTable();

    private Context context;
    /**
     * Stays -1 until a load succeeds; a failed load leaves the previous version and data in place.
     */
    private volatile int loadedVersion = -1;
    private volatile String loadedData;

    public static CodeTable getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public boolean getIsSaveCodeDataLocally() {
        // Returns false until init has supplied a Context.
        return context != null && EsSPHelperProxy.getIsSaveCodeTable(context);
    }

    private File file(int version) {
        // Version 5 maps to es_codetable_5.json, so each version has its own file.
        return new File(context.getFilesDir(), "es_codetable_" + version + ".json");
    }

    /**
     * Saves the library's current code table under its version.
     */
    public void saveDataToDB(int version) {
        // The library is asked before the context check, so this call happens even when nothing
        // can be saved.
        String data = StarApiAndroid.S_GetData("codetable", String.valueOf(version));
        if (context == null || data == null) {
            return;
        }
        // FileOutputStream truncates an existing file, so saving the same version again replaces
        // it.
        try (FileOutputStream out = new FileOutputStream(file(version))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            EsLog.d(TAG, "saveDataToDB " + version, e);
        }
    }

    /**
     * Loads the saved code table of that version, if there is one.
     */
    public void getDataFromDB(int version) {
        if (context == null || !file(version).exists()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(file(version))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // The data is set before the version and both are volatile, so a thread that reads the
            // new version and then the data sees that data or something newer.
            loadedData = out.toString("UTF-8");
            loadedVersion = version;
        } catch (IOException e) {
            EsLog.d(TAG, "getDataFromDB " + version, e);
        }
    }

    public int getLoadedVersion() {
        return loadedVersion;
    }

    public String getLoadedData() {
        return loadedData;
    }
}
