package com.talsaza.femas.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.FmBaseConfig;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.estar.api.FemasEstarApi;

/**
 * Starts the SDKs with the settings given as application meta-data in AndroidManifest.xml.
 */
public class FemasApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FmBaseConfig config = new FmBaseConfig.Builder()
                .businessHost(setting("FEMAS_BUSINESS_HOST"))
                .enableDebug(FmSystemInfoUtil.getAppMetaBool(this, "FEMAS_DEBUG", false))
                .countlyKey(setting("FEMAS_COUNTLY_KEY"))
                .isEnableAnalytic(FmSystemInfoUtil.getAppMetaBool(this, "FEMAS_ENABLE_ANALYTIC", false))
                .appUpdateHost(setting("FEMAS_APP_UPDATE_HOST"))
                .appUpdateKey(setting("FEMAS_APP_UPDATE_KEY"))
                .appUpdateSecret(setting("FEMAS_APP_UPDATE_SECRET"))
                .isAutoCheckUpdate(FmSystemInfoUtil.getAppMetaBool(this, "FEMAS_AUTO_CHECK_UPDATE", false))
                .build();
        FemasBaseApi.getInstance().init(this, config);
        FemasEstarApi.getInstance().init(this, setting("ESTAR_SDK_NO"));
        // The statistics socket opens once the user has agreed to the policy (FmSplashActivity).
        FmBroadcastManager.listen(this, new String[]{"AGREE_APP_RULE"}, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FemasBaseApi.getInstance().initStatisticsConnect();
            }
        });
    }

    private String setting(String name) {
        return FmSystemInfoUtil.getAppMetaString(this, name, "");
    }
}
