/*
 * Launches picture sources for a host activity and turns their results into file paths: the system
 * or a custom camera under request 9990, the gallery under 9991 and a QR scanner under 9992. One
 * shared instance keeps the activity from the last initInstance call and the pending photo path,
 * name and mode. photoSelectDialog and takePicture set these, and getResultByData later returns
 * photoPath for a camera result. On Android 6.0 and later each launcher first checks its
 * permissions, and if one is missing it requests it under a 77xx code and returns -1 without
 * launching. getImageResultByData adds compression on top of getResultByData.
 */
package com.beldavia.picture.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import lib.picture.core.Layouts;
import lib.picture.core.Styles;
import lib.picture.core.ViewIds;
import lib.picture.core.util.FileUtils;
import lib.picture.core.util.ImageUtils;
import lib.picture.core.util.UriUtils;

import com.beldavia.picture.activity.CameraActivity;
import com.beldavia.picture.activity.CardCameraActivity;
import com.beldavia.picture.qrcode.CaptureActivity;

import java.io.File;

/**
 * 拍照类管理
 *
 */
public class PhotoManager {

    /**
     * Empty until a capture is prepared; takePicture() builds a default only while it is empty,
     * and getResultByData returns it for request 9990.
     */
    private String photoPath = "";
    /**
     * 0 selects the system camera and 1 the custom camera activity; any other value starts
     * nothing.
     */
    private int pictureMode = 0;

    /**
     * Static and replaced on every initInstance call, so every method acts on the most recently
     * passed activity.
     */
    private static Activity activity;
    private static PhotoManager instance;
    private String photoName;  //保存拍照的文件名

    /**
     * The instance is created once; later calls reuse its stored path, name and mode and only swap
     * the activity.
     */
    public static PhotoManager initInstance(Activity activity) {
        if (instance == null) {
            instance = new PhotoManager();
        }
        PhotoManager.activity = activity;
        return instance;
    }


    /**
     * 处理拍照或相册返回的图片
     */
    public String getImageResultByData(int requestCode, int resultCode, Intent data, int maxWidth, int maxHeight, int quality) {
        // resultCode is not read here or in getResultByData; the file checks below decide whether
        // an image is usable.
        if ((requestCode == 9990) || (requestCode == 9991)) {
            String resultPath = getResultByData(requestCode, resultCode, data);
            if (!"".equals(resultPath)) {
                try {
                    File file = new File(resultPath);
                    // Accepts only an existing, non-empty file whose lowercased name contains .jpg
                    // anywhere, e.g. PHOTO.JPG passes and photo.png does not; otherwise, or if
                    // compression throws, "-1" is returned.
                    if (file.exists() && file.length() > 0
                            && file.getName().toLowerCase().indexOf(".jpg") > -1) {
                        return ImageUtils.compressImage(file, maxWidth, maxHeight, quality);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "-1";
    }

    public String getResultByData(int requestCode, int resultCode, Intent data) {
        String result = "";
        // 拍照或选择图片
        if ((requestCode == 9990) || (requestCode == 9991)) {
            try {
                // For the camera, the path is photoPath, which is stored when the capture starts.
                // The returned intent is not read here.
                if (requestCode == 9990) {
                    result = photoPath;
                } else {
                    if (data == null) {
                        result = "";
                    } else {
                        Uri uri = data.getData();
                        // UriUtils turns the gallery content URI into a file path; an exception
                        // there leaves result empty.
                        result = UriUtils.getPath(activity, uri);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 扫二维码
        else if (requestCode == 9992) {
            if (data != null) {
                // Without a "result" extra this is null rather than empty.
                result = data.getStringExtra("result");
            }
        }
        return result;
    }


    // 从相册选择照片
    public int libPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readReturn = ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE");
            boolean isShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    "android.permission.READ_EXTERNAL_STORAGE");
            if (isShowRationale) {
                Toast.makeText(activity, "相册需授权", Toast.LENGTH_SHORT).show();
            }
            // Permission is requested under code 7703, and
            // -1 is returned without opening the gallery, so the caller has to retry once
            // permission is granted.
            if (readReturn == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                        7703);
                return -1;
            }
        }
        // ACTION_PICK on the external image collection lets the user choose one image; the choice
        // returns under 9991.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        activity.startActivityForResult(intent, 9991);
        return 9991;
    }

    /**
     * Stores the name and mode at once but writes the full path into photoPath only when the
     * capture button is pressed, so choosing the album or cancelling leaves photoPath as it was.
     */
    public void photoSelectDialog(String filename, int mode) {
        // 存放路径
        String dir = FileUtils.getFilePath(activity.getApplicationContext()) + "/img/";
        // 存放文件名
        String path = filename + ".jpg";
        // 拍摄模式
        photoName = filename;
        pictureMode = mode;

        LayoutInflater inflater = activity.getLayoutInflater();
        //引入窗口配置文件
        View view = inflater.inflate(Layouts.photoSelectDialog, null);
        view.bringToFront();

        // 创建对话框
        final Dialog dialog = new Dialog(activity, Styles.photoDialog);
        // 设置布局
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        //设置弹出动画
        window.setWindowAnimations(Styles.dialogAnimation);
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.x = 0;
        attr.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(attr);
        //设置点击外围解散
        dialog.setCanceledOnTouchOutside(true);
        Button captureButton = view.findViewById(ViewIds.dialogCaptureButton);
        Button albumButton = view.findViewById(ViewIds.dialogAlbumButton);
        Button cancelButton = view.findViewById(ViewIds.dialogCancelButton);
        // The dialog is not shown for a finishing activity or when already visible; the listeners
        // are attached either way.
        if (!activity.isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Filename "id" gives the FileUtils directory plus /img/id.jpg; because photoPath
                // is now non-empty, takePicture() uses it as is.
                photoPath = dir + path;
                takePicture();
            }
        });
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                libPicture();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // 扫二维码
    public int qrCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraReturn = ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA");
            boolean isShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    "android.permission.CAMERA");
            if (isShowRationale) {
                Toast.makeText(activity, "相机需授权", Toast.LENGTH_SHORT).show();
            }
            // Camera permission is requested under 7704 and -1 returned; otherwise the scanner's
            // answer returns under 9992 and getResultByData reads its "result" extra.
            if (cameraReturn == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.CAMERA"},
                        7704);
                return -1;
            }
        }
        Intent intent = new Intent(activity, CaptureActivity.class);
        activity.startActivityForResult(intent, 9992);
        return 9992;
    }


    // 拍照
    public int takePicture() {
        // Builds a default path from photoName only when none is set; a path left by an earlier
        // call is reused unchanged.
        if ("".equals(photoPath)) {
            // 存放路径
            String dir = FileUtils.getFilePath(activity.getApplicationContext()) + "/img/";
            photoPath = dir + photoName + ".jpg";
        }
        // Uses the mode stored by photoSelectDialog, 0 until one is set.
        return takePicture(photoPath, pictureMode);
    }

    // 自定义路径
    public int takePicture(String path, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writeReturn = ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
            int cameraReturn = ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA");
            boolean cameraShow = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    "android.permission.CAMERA");
            if (cameraShow) {
                Toast.makeText(activity, "相机需授权", Toast.LENGTH_SHORT).show();
            }
            boolean writeShow = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (writeShow) {
                Toast.makeText(activity, "存储需授权", Toast.LENGTH_SHORT).show();
            }
            // Both missing are requested together under 7702, one alone under 7700 (camera) or
            // 7701 (storage); each case returns -1 without launching.
            if ((cameraReturn == PackageManager.PERMISSION_DENIED) && (writeReturn == PackageManager.PERMISSION_DENIED)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"},
                        7702);
                return -1;
            } else if (cameraReturn == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.CAMERA"},
                        7700);
                return -1;
            } else if (writeReturn == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        7701);
                return -1;
            }
        }
        // photoPath and photoName are updated for every mode, including unknown ones, before the
        // mode is checked.
        FileUtils.prepareFile(path);
        photoPath = path;
        photoName = FileUtils.getFileName(path);
        Intent takeintent = null;
        // 系统相机
        if (mode == 0) {
            takeintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(path);
            File dirs = file.getParentFile();
            dirs.mkdirs();
            //适配Android 7.0
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //7.0版本以上
                takeintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
                // with this authority covers the file's directory.
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".beldavia.fileprovider", file);
            } else {
                //7.0版本以下
                uri = Uri.fromFile(file);
            }
            // The camera app writes the image to this URI; getResultByData later returns photoPath
            // rather than reading the result intent.
            takeintent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // 自定义相机
        } else if (mode == 1) {
            takeintent = new Intent();
            // CardCameraActivity reads this key in onCreate as its output path.
            takeintent.putExtra("dirAndFile", path);

            // Android 7.0 and later get CameraActivity, older versions CardCameraActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                takeintent.setClass(activity, CameraActivity.class);
            } else {
                takeintent.setClass(activity, CardCameraActivity.class);
            }
        } else {
            // The same 9990 as a real launch is returned, so the return value does not show that
            // nothing started.
            return 9990;
        }
        // Both camera modes report back under 9990, which getResultByData maps to photoPath.
        activity.startActivityForResult(takeintent, 9990);
        return 9990;
    }

}
