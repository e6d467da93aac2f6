/*
 * Handles system-level requests from the web side: downloading and installing an app update,
 * asking for location permissions, securing the window, opening a link, saving an image, keeping
 * the screen on, opening the app store page and exiting. The update path runs downloadApk on an
 * OkHttp callback thread. It streams the file to the app's external downloads folder as
 * femasapp-release.apk, reports percent progress through the same PluginCall, then calls
 * installDownloadedApk on that file. Action "1002" installs whatever file is already there. The
 * installer is started only after isOwnUpdate finds a matching package name and signatures.
 */
package com.talsaza.femas.common.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.talsaza.femas.common.util.Base64BitmapUtil;
import com.talsaza.femas.common.util.FmFileUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.syvarel.hybridx.HybridStrings;
import org.syvarel.hybridx.plugin.HybridPlugin;
import org.syvarel.hybridx.plugin.PluginCall;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 系统相关
 */

public class SystemPlugin implements HybridPlugin {
    private static final String systemLogTag = SystemPlugin.class.getSimpleName();

    @Override
    public void destroy() {
        DebugLog.log(systemLogTag, "SystemPlugin destroy.");
    }

    /**
     * Only an update of this app, signed with this app's certificate, is handed to the installer.
     */
    private boolean isOwnUpdate(Context context, File file) {
        PackageManager packageManager = context.getPackageManager();
        // Reads the archive's package name and signatures without installing it; a missing or
        // unparsable file gives null, which fails the check below.
        PackageInfo apk = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        try {
            PackageInfo own = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Both the package name and the whole signature array must match element by element,
            // so an archive from another package or signed with other certificates is rejected.
            return apk != null && own.packageName.equals(apk.packageName)
                    && apk.signatures != null && Arrays.equals(apk.signatures, own.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installDownloadedApk(Context context) {
        // Uses the same directory and file name that downloadApk passes to
        // FmFileUtil.setExternalFile, so the two must change together.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "femasapp-release.apk");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //参数基本同file
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".femas.provider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        PackageManager packageManager = context.getPackageManager();
        // A short failure toast is shown when the archive fails the identity check or when no
        // activity can handle the install intent.
        if (!isOwnUpdate(context, file) || intent.resolveActivity(packageManager) == null) {
            Toast.makeText(context, "安装失败", Toast.LENGTH_SHORT).show();
        } else
            context.startActivity(intent);
    }

    /**
     * Every outcome of one download goes back through the same PluginCall: a series of percent
     * strings, then "100", or the failure message.
     */
    private void downloadApk(PluginCall cb, Context context, String apkUrl) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(apkUrl).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                cb.sendResult(false, "文件下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream inputStream = null;
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = null;
                try {
                    // A non-2xx status is turned into an IOException so it gets the same failure
                    // reply as a network error.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    File file = FmFileUtil.setExternalFile(context, Environment.DIRECTORY_DOWNLOADS, "femasapp-release.apk");
                    assert response.body() != null;
                    inputStream = Objects.requireNonNull(response.body()).byteStream();
                    fos = new FileOutputStream(file);
                    long total = Objects.requireNonNull(response.body()).contentLength();
                    long sum = 0;
                    while ((len = inputStream.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percent is truncated toward zero. For example, with total 10000, after
                        // the first 2048-byte read it is 2048 / 10000 × 100 = 20.48, sent as "20".
                        int progress = (int) (sum * 1.0f / total * 100);
                        cb.sendResult(true, "" + progress);
                    }
                    // Sent once the whole body has been read, as the completion marker.
                    cb.sendResult(true, "100");
                    fos.flush();
                    // Installation starts on this callback thread right after flushing; the
                    // streams are closed later in finally.
                    installDownloadedApk(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.sendResult(false, "文件下载失败");
                } finally {
                    try {
                        // Closing the response releases its connection, and this runs on success
                        // and on failure alike.
                        response.close();
                        if (inputStream != null)
                            inputStream.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void execute(PluginCall cb, String name, String param) {
        DebugLog.log(systemLogTag, "execute: " + name);
        switch (name) {
            case "1001":
                try {
                    // This catch only covers errors raised before the request is enqueued, such as
                    // an invalid URL string rejected by Request.Builder.url. Failures after
                    // enqueue arrive through onFailure.
                    downloadApk(cb, cb.getActivity(), param);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.sendResult(false, "文件下载失败");
                }
                break;
            case "1002":
                installDownloadedApk(cb.getActivity());
                break;
            case "1003": // 请求动态权限
                String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                // When permissions are missing, false is replied right after the request is shown,
                // without waiting for the user's choice; request code 1 identifies this request.
                if (!EasyPermissions.hasPermissions(cb.getActivity(), perms)) {
                    EasyPermissions.requestPermissions(cb.getActivity(),
                            cb.getActivity().getString(HybridStrings.permissionRationale), 1, perms);
                    cb.sendResult(false, null);
                } else {
                    cb.sendResult(true, null);
                }
                break;
            case "1005":
                // FLAG_SECURE blocks screenshots and screen recording of this window; no result is
                // sent, and nothing here clears the flag.
                cb.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                break;
            case "1006":
                // Opens param in whatever app handles ACTION_VIEW for that URI; with no handler,
                // startActivity throws ActivityNotFoundException, which is not caught here.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                Uri uri = Uri.parse(param);
                intent.setData(uri);
                cb.getActivity().startActivity(intent);
                break;
            // 保存图片到本地
            case "1007":
                Base64BitmapUtil.saveImageToGallery(cb.getActivity(), param);
                break;
            // 设置全局保持屏幕状态
            case "1009":
                // Any value other than "true", in any letter case, turns keep-screen-on off.
                boolean keepScreenOn = param.equalsIgnoreCase("true");
                FmSystemInfoUtil.setScreenOn(cb.getActivity(), keepScreenOn);
                break;
            // 跳转应用商城app
            case "1010":
                // An empty or null param falls back to this app's own package name.
                String pkName = FmStringUtil.isNullOrEmpty(param) ? cb.getActivity().getPackageName() : param;
                FmSystemInfoUtil.goAppShop(cb.getActivity(), pkName, "");
                break;
            case "1011":
                // Ends the whole process at once, without the activity lifecycle running and
                // without sending a result.
                System.exit(0);
                break;
        }
    }
}
