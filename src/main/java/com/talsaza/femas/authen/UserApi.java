package com.talsaza.femas.authen;

import android.content.Context;

import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.zenbenia.data.util.EncryptUtil;

/**
 * 认证：设备标识与行情授权
 */
public class UserApi {
    private static UserApi instance;
    private final Context context;

    private UserApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UserApi getInstance(Context context) {
        if (instance == null) {
            instance = new UserApi(context);
        }
        return instance;
    }

    public String getDeviceId() {
        return FmSystemInfoUtil.getDeviceId(context);
    }

    /** The market-data licence of company for date on this device, encrypted with EncryptUtil. */
    public String encryptMarketData(String company, String date) {
        return EncryptUtil.encryptLog(company + "|" + date + "|" + getDeviceId());
    }
}
