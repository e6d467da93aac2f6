/*
 * Holds static attach and detach entry points for FmFundCallBack instances.
 */
package com.talsaza.femas.common.api;

public final class FmFundCallBackUtil {
    public static void attachCallBack(FmFundCallBack callBack) {
    }

    public static void detachCallBack(FmFundCallBack callBack) {
    }

}
