package com.talsaza.femas.common.api;

import retrofit2.Call;

/**
 * 请求各阶段的回调
 */
public interface FmFundCallBack<T> {
    /**
     * 请求之前
     */
    void beforeRequest();

    /**
     * 请求成功
     *
     * @param call 请求
     * @param t    返回结果
     */
    void onSuccess(Call<T> call, T t);

    /**
     * 请求失败
     *
     * @param call 请求
     * @param t    异常
     */
    void onFailure(Call<T> call, Throwable t);

    /**
     * 获取到服务器返回结果就会调用
     */
    void onResponse();

}
