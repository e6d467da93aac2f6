/*
 * Wraps a Retrofit call with an FmFundCallBack and drives its stages in a fixed order:
 * beforeRequest first, then onResponse as soon as any outcome arrives, then one of onSuccess or
 * onFailure.
 */
package com.talsaza.femas.common.api;

import android.util.Log;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 把请求的方法包装一层，能够控制请求之后主线程回调
 */
public class FmFundRequest<T> {
    private static final String logTag = "FmFundRequest";

    private final Call<T> call;
    private final FmFundCallBack<T> callback;

    public FmFundRequest(Call<T> call, FmFundCallBack<T> callback) {
        this.call = call;
        this.callback = callback;
    }

    public void enqueue() {
        // Without both a call and a callback nothing runs, not even beforeRequest.
        if (this.call == null || this.callback == null) return;

        this.callback.beforeRequest();

        this.call.enqueue(new Callback<T>() {
            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // onResponse comes first on both paths, before the outcome callback.
                callback.onResponse();

                t.printStackTrace();
                callback.onFailure(call, t);
            }

            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                callback.onResponse();
                if (response == null) {
                    callback.onFailure(call, new NullPointerException());
                    return;
                }

                // For non-2xx replies Retrofit fills errorBody and leaves body null, so the error
                // text is logged and the null check below reports a failure.
                if (response.errorBody() != null) {
                    try {
                        Log.d(logTag, "onResponse: " + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                T t = response.body();
                // A null body, as with non-2xx or 204 replies, goes to onFailure with a
                // NullPointerException.
                if (t != null)
                    callback.onSuccess(call, t);
                else callback.onFailure(call, new NullPointerException());
            }
        });
    }
}
