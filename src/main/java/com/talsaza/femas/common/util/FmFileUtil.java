package com.talsaza.femas.common.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class FmFileUtil {

    /** The file name in the app's external files folder of type (e.g. Download), an old one deleted first. */
    public static File setExternalFile(Context context, String type, String name) {
        File file = new File(context.getExternalFilesDir(type), name);
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    /** The existing file at a file path or file:// url, else null. */
    public static File getFileFromUrl(Context context, String url) {
        if (FmStringUtil.isNullOrEmpty(url)) {
            return null;
        }
        String path = url.startsWith("file:") ? Uri.parse(url).getPath() : url;
        File file = path == null ? null : new File(path);
        return file != null && file.isFile() ? file : null;
    }

    /** The MIME type of path's extension, or null when unknown. */
    public static String getMimeType(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
