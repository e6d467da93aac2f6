/*
 * Copies each outgoing OkHttp request and adds a Bearer Authorization header when the shared
 * FemasBaseApi instance holds a non-empty business token, then passes the copy down the chain.
 */
package core.net.http.interceptor;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.util.FmStringUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the business API's headers: the signed-in user's token as a Bearer authorization.
 */
public class RequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        String token = FemasBaseApi.getInstance().getBusinessToken();
        // With an empty or null token the request goes on unchanged; otherwise header() replaces
        // any Authorization value already set.
        if (FmStringUtil.isNotEmpty(token)) {
            builder.header("Authorization", "Bearer " + token);
        }
        return chain.proceed(builder.build());
    }
}
