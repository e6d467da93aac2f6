/*
 * Uploads one or more local files as a multipart form POST, and streams progress and the final
 * outcome back to the web side through the same PluginCall. execute parses a JSON parameter
 * holding uploadUrl and fileList and adds each resolvable file as a part. It wraps the body in
 * FmFileRequestBody so its callbacks feed reportProgress, then sends the request on an OkHttp
 * background thread. Success carries the server's response text, and failures carry a message. The
 * action name is ignored.
 */
package com.talsaza.femas.common.plugin;

import android.app.Activity;

import com.talsaza.femas.common.bean.FmFileRequestBody;
import com.talsaza.femas.common.util.FmFileUtil;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.plugin.HybridPlugin;
import org.syvarel.hybridx.plugin.PluginCall;

/**
 * 文件上传插件
 */

public class UploadPlugin implements HybridPlugin {
    private static final String uploadLogTag = UploadPlugin.class.getSimpleName();

    /**
     * One map is reused for all progress reports of an upload, so each report overwrites curSize
     * and totalSize. Each is sent as JSON such as {"curSize":4096,"totalSize":10240}.
     */
    private static void reportProgress(Map data, PluginCall cb, long cur, long total) {
        data.put("curSize", cur);
        data.put("totalSize", total);
        String json = FmGsonUtil.toJson(data);
        cb.sendResult(true, json);
    }

    @Override
    public void destroy() {
        DebugLog.log(uploadLogTag, "destory.");
    }

    @Override
    public void execute(PluginCall cb, String name, String param) {
        try {
            // 解析json
            JSONObject json = FmGsonUtil.fromJson(param);
            String uploadUrl = json.optString("uploadUrl");
            JSONArray fileList = json.optJSONArray("fileList");
            // 参数不完整
            if (FmStringUtil.isNullOrEmpty(uploadUrl) || fileList == null || fileList.length() == 0) {
                cb.sendResult(false, "参数错误或不完整");
                return;
            }
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            Activity activity = cb.getActivity();
            for (int i = 0; i < fileList.length(); i++) {
                // An entry that is not a JSON object makes this cast throw, and the outer catch
                // sends the generic upload failure.
                JSONObject fileItem = (JSONObject) fileList.get(i);
                String filePath = fileItem.optString("filePath");
                File picFile = FmFileUtil.getFileFromUrl(activity, filePath);
                // Entries whose path cannot be resolved to a file are skipped silently. If every
                // entry is skipped, build below throws because a multipart body needs at least one
                // part, and the outer catch replies with failure.
                if (picFile != null) {
                    String fileName = fileItem.optString("fileName");
                    fileName = FmStringUtil.isNullOrEmpty(fileName) ? picFile.getName() : fileName;
                    if (!FmStringUtil.isNullOrEmpty(fileName)) {
                        String mime = FmFileUtil.getMimeType(picFile.getPath());
                        if (FmStringUtil.isNullOrEmpty(mime)) {
                            String type = fileItem.optString("fileType");
                            if ("image".equalsIgnoreCase(type)) {
                                mime = "image/*";
                            } else if ("video".equalsIgnoreCase(type)) {
                                mime = "video/*";
                            } else {
                                mime = "file/*";
                            }
                        }
                        // Every part uses the same form field name "file", told apart only by its
                        // file name.
                        builder.addFormDataPart("file",
                                fileName, RequestBody.create(picFile, MediaType.parse(mime)));
                    }
                }
            }
            // 上传进度上报
            Map progress = new HashMap();
            MultipartBody fileBody = builder.build();
            // Each callback from FmFileRequestBody forwards bytesWritten and contentLength into
            // the shared progress map.
            FmFileRequestBody requestBody = new FmFileRequestBody(fileBody, (bytesWritten, contentLength) -> {
                reportProgress(progress, cb, bytesWritten, contentLength);
            });
            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .post(requestBody)
                    .build();
            // 创建OkHttpClient对象
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(300, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .writeTimeout(300, TimeUnit.SECONDS)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    cb.sendResult(false, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String responseData = "";
                    // The body is read before the status is checked. A read failure sends one
                    // failure reply and returns, so no second result follows.
                    try {
                        if (response.body() != null)
                            responseData = Objects.requireNonNull(response.body()).string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        cb.sendResult(false, "上传失败，请稍后再试");
                        return;
                    }
                    if (response.isSuccessful()) {
                        cb.sendResult(true, responseData);
                    } else {
                        // On a non-2xx status the body read above is discarded and only the
                        // generic message is sent.
                        cb.sendResult(false, "上传失败，请稍后再试");
                    }
                }
            });
        } catch (Exception e) {
            // Covers parse and build errors raised before the request is enqueued, all replied
            // with the same generic failure text.
            e.printStackTrace();
            cb.sendResult(false, "上传失败，请稍后再试");
        }
    }
}
