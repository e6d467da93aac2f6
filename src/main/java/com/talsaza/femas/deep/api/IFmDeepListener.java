package com.talsaza.femas.deep.api;

import com.talsaza.femas.deep.bean.DeepSupervise;

/**
 * Result of FemasDeepApi.getDeepInfo: the collected DeepSupervise on success, else an error code such as "noPermissions".
 */
public interface IFmDeepListener {
    void callBack(boolean isSuccess, String errorCode, DeepSupervise deepSupervise);
}
