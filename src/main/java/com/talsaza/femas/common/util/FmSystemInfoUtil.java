package com.talsaza.femas.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowManager;

import com.talsaza.femas.common.manager.FmStorageManager;

import java.util.List;
import java.util.Locale;

public class FmSystemInfoUtil {
    private static final long FAST_OPERATE_MS = 500;
    private static long lastOperateTime;

    /** True when called again within 500 ms of the previous call. */
    public static synchronized boolean isFastOperate() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastOperateTime != 0 && now - lastOperateTime < FAST_OPERATE_MS;
        lastOperateTime = now;
        return fast;
    }

    /** True when a task of this app already holds more than the calling activity. */
    public static boolean isAppAlreadyRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am == null ? null : am.getAppTasks();
        if (tasks != null) {
            for (ActivityManager.AppTask task : tasks) {
                if (task.getTaskInfo().numActivities > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The APK_CHANNEL meta-data of the application, or "" when it is not set. */
    public static String getApkChannel(Context context) {
        return getAppMetaString(context, "APK_CHANNEL", "");
    }

    /** The boolean meta-data name of the application, or def when it is not set. */
    public static boolean getAppMetaBool(Context context, String name, boolean def) {
        Bundle meta = getAppMeta(context);
        return meta == null ? def : meta.getBoolean(name, def);
    }

    /** The text meta-data name of the application, or def when it is not set. */
    public static String getAppMetaString(Context context, String name, String def) {
        Bundle meta = getAppMeta(context);
        Object value = meta == null ? null : meta.get(name);
        return value == null ? def : String.valueOf(value);
    }

    private static Bundle getAppMeta(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** Stores the keep-screen-on state under isKeepScreenOn and applies it to the activity's window. */
    public static void setScreenOn(Activity activity, boolean on) {
        FmStorageManager.setItem(activity, "isKeepScreenOn", String.valueOf(on));
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Applies the language stored under appLanguage (the system's when none) and returns it. */
    public static String getAndSetAppLanguage(Activity activity) {
        String language = FmStorageManager.read(activity, "appLanguage");
        Locale locale = FmStringUtil.isNullOrEmpty(language) ? Locale.getDefault() : Locale.forLanguageTag(language);
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        return locale.toLanguageTag();
    }

    /** Opens the store page of pkgName, in the store app marketPkg when one is given. */
    public static void goAppShop(Context context, String pkgName, String marketPkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
        if (FmStringUtil.isNotEmpty(marketPkg)) {
            intent.setPackage(marketPkg);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
