package com.talsaza.femas.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.OutputStream;

public class Base64BitmapUtil {

    /** The bitmap in a base64 string, with or without a "data:image/...;base64," prefix; null when it is no image. */
    private static Bitmap base64ToBitmap(String base64) {
        if (FmStringUtil.isNullOrEmpty(base64)) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Saves the base64 image as a PNG in the gallery (Pictures); returns its uri, or null on failure. */
    public static Uri saveImageToGallery(Context context, String base64) {
        Bitmap bitmap = base64ToBitmap(base64);
        if (bitmap == null) {
            return null;
        }
        String name = "IMG_" + System.currentTimeMillis() + ".png";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            values.put(MediaStore.Images.Media.DATA, new File(dir, name).getPath());
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return uri;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resolver.delete(uri, null, null);
        return null;
    }
}
