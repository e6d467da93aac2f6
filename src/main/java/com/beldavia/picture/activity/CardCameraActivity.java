/*
 * Shows a camera preview sized 4:3 to the full screen height beside capture and cancel buttons,
 * takes one photo, crops it and writes it as JPEG to the path in the launching intent's
 * "dirAndFile" extra. The surface callbacks control the camera: surfaceCreated opens it and starts
 * a 640x480 preview that refocuses every 5 seconds, and surfaceDestroyed stops and releases it.
 * Every path shares the previewing flag. It gates the refocus loop, and finish() reads it to tell
 * a completed capture (result 1) from an abandoned one (RESULT_CANCELED).
 */
package com.beldavia.picture.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import lib.picture.core.Layouts;
import lib.picture.core.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CardCameraActivity extends Activity {

	/**
	 * Default only; onCreate replaces it with the "dirAndFile" extra.
	 */
	private String filePath = "/img/temp.jpg";
	private String hintText = "请将照片对准取景框";
	// 0-后置摄像头 1-前置摄像头
	private int cameraFacing = CameraInfo.CAMERA_FACING_BACK;
	
	/**
	 * Filled from the display metrics in onCreate and used only to size the views there.
	 */
	int screenHeight, screenWidth;
	SurfaceView surfaceView;
	Button captureButton, cancelButton;
	View divider;
	SurfaceHolder surfaceHolder;
	/**
	 * True from startPreview until a capture starts, the preview is stopped or the surface is
	 * destroyed.
	 */
	boolean previewing = false;
	Camera camera;
	boolean capturing;

	/**
	 * 查找可用的后置摄像头
	 */
	private int findBackCameraId() {
        // Returns the index of the first back-facing camera, or -1 when there is none, including
        // when the device reports zero cameras.
        int cameraId = -1;
        CameraInfo info = new CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) { 
                cameraId = i;  
                break;  
            }  
        }
        return cameraId;
	}
	
	/**
	 * 查找可用的前置摄像头
	 */
	private int findFrontCameraId() {
        int cameraId = -1;
        CameraInfo info = new CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) { 
                cameraId = i;  
                break;  
            }  
        }
        return cameraId;
	}

	@SuppressLint("NewApi")
	private void openCamera() {
		try {
			// Skips opening while a preview runs, so a repeated surfaceCreated does not open the
			// camera twice.
			if (!previewing) {
				int cameraId = 0;
				if (cameraFacing == CameraInfo.CAMERA_FACING_BACK)
					cameraId = findBackCameraId();
				else if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT)
					cameraId = findFrontCameraId();
				// Falls back to camera 0 when no camera with the requested facing exists. A
				// cameraFacing other than CAMERA_FACING_BACK or CAMERA_FACING_FRONT also stays at 0.
				if (cameraId == -1)
					cameraId = 0;
				// Camera.open throws when the camera is busy or missing; the outer catch then
				// leaves camera unset and no preview starts.
				camera = Camera.open(cameraId);  
				camera.setDisplayOrientation(0);  
			}
			if (!previewing && camera != null) {

				Camera.Parameters parameters = camera.getParameters();
				// A size the device rejects makes setParameters throw a RuntimeException, which
				// the inner IOException catch does not take, so it reaches the outer catch before
				// startPreview.
				parameters.setPreviewSize(640, 480);
				parameters.setPictureFormat(PixelFormat.JPEG);
				parameters.set("jpeg-quality", 80);
				parameters.setPictureSize(640, 480);
				try {
					camera.setParameters(parameters);
					camera.setPreviewDisplay(surfaceHolder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				camera.startPreview();
				previewing = true;

				camera.autoFocus(continuousFocusCallback);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 预览期间每5秒重新对焦一次
	AutoFocusCallback continuousFocusCallback = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// The delayed task re-arms focusing only while previewing is still true, so the loop
			// ends once a capture clears the flag or the preview stops.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						if (previewing)
							CardCameraActivity.this.camera.autoFocus(continuousFocusCallback);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 5000);
		}
	};

	public void cancel() {
		try {
			// Clearing previewing before finish() keeps the overridden finish() from stopping the
			// camera again.
			camera.stopPreview();
			previewing = false;
			this.setResult(RESULT_CANCELED);
			this.finish();
			captureButton.setEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void capture() {
		try {
			if (camera != null) {
				// Cleared before focusing so the refocus loop stops re-arming and cannot issue its
				// own autoFocus over captureFocusCallback.
				previewing = false;
				camera.autoFocus(captureFocusCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	AutoFocusCallback captureFocusCallback = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			try {
				CardCameraActivity.this.camera.takePicture(null, null, pictureCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 裁剪照片并保存到指定路径
	PictureCallback pictureCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				File f = new File(filePath);
				File dirs = f.getParentFile();
				dirs.mkdirs();
				
				try {
					// createNewFile just returns false if the file exists; the stream then
					// overwrites it.
					f.createNewFile();
					FileOutputStream fOut = new FileOutputStream(f);
					int h = bitmap.getHeight();
					int w = bitmap.getWidth();
					// Crops a region h wide and 2h/3 tall at x = h/6, y = (w-h)/2; a 640x480
					// picture gives x=80, y=80, 480x320, inside the source (80+480=560 of 640,
					// 80+320=400 of 480).
					bitmap = Bitmap.createBitmap(bitmap, h/6, (w-h)/2, h, h*2/3);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// previewing is already false here, so the overridden finish() keeps result 1.
				camera.stopPreview();
				previewing = false;
				CardCameraActivity.this.setResult(1);
				CardCameraActivity.this.finish();

				capturing = false;
				captureButton.setEnabled(true);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void finish() {
		try {
			// Runs only when the preview is still active. In that case the preview is stopped and
			// the result is replaced with RESULT_CANCELED, including after the cancel button's
			// setResult(321).
			if (previewing) {
				camera.stopPreview();
				previewing = false;
				this.setResult(RESULT_CANCELED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result goes out with finish, so it is set first.
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle extras = getIntent().getExtras();
			// PhotoManager.takePicture passes the output path under this key.
			filePath = extras.getString("dirAndFile");

			cameraFacing = CameraInfo.CAMERA_FACING_BACK;
			
			// 全屏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(Layouts.cardCamera);

			TextView hint = this.findViewById(ViewIds.hintText);
			hint.setText(hintText);
			
			// 获取屏幕尺寸
			final Display screenDisplay = getWindowManager().getDefaultDisplay();
			DisplayMetrics displayMetrics=new DisplayMetrics();
			screenDisplay.getMetrics(displayMetrics);
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
			SurfaceView preview = this.findViewById(ViewIds.previewSurface);
			LayoutParams params = (LayoutParams) preview.getLayoutParams();
			// On a 1920x1080 screen the preview becomes 1440x1080, leaving a 480-pixel-wide column
			// for the buttons and divider.
			params.width = screenHeight*4/3;
			params.height = screenHeight;
			preview.setLayoutParams(params);

			captureButton = this.findViewById(ViewIds.captureButton);
			captureButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Blocks further taps while this capture is in progress.
					captureButton.setClickable(false);

					if(null != camera){
						try {
							//判断是否支持对焦
							boolean isSupportedFocus = camera.getParameters()
								.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);

							// Focuses before shooting only when the camera reports auto focus.
							// Otherwise it shoots at once.
							if(isSupportedFocus){
								// As in capture(): the 5-second refocus loop stops re-arming,
								// so it cannot replace this focus callback.
								previewing = false;
								camera.autoFocus(new AutoFocusCallback() {
									@Override
									public void onAutoFocus(boolean success, Camera camera) {
										camera.takePicture(null, null, pictureCallback);
									}
								});
							}
							else{
								camera.takePicture(null, null, pictureCallback);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure while starting a capture closes the activity; finish()
							// reports RESULT_CANCELED if the preview was still active.
							CardCameraActivity.this.finish();
						}
					}
					
				}
			});
			params = (LayoutParams) captureButton.getLayoutParams();
			params.width = screenWidth-screenHeight*4/3;
			// Two buttons of height/2 - 5 plus the 10-pixel divider fill the screen height, e.g.
			// 535 + 10 + 535 = 1080.
			params.height = screenHeight / 2 - 5;
			captureButton.setLayoutParams(params);
			
			divider = this.findViewById(ViewIds.divider);
			params = (LayoutParams) divider.getLayoutParams();
			params.width = screenWidth-screenHeight*4/3;
			params.height = 10;
			divider.setLayoutParams(params);

			cancelButton = this.findViewById(ViewIds.cancelButton);
			cancelButton
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							CardCameraActivity.this.setResult(321);
							CardCameraActivity.this.finish();
						}
					});
			params = (LayoutParams) cancelButton.getLayoutParams();
			params.width = screenWidth-screenHeight*4/3;
			params.height = screenHeight / 2 - 5;
			cancelButton.setLayoutParams(params);
			
			hint = this.findViewById(ViewIds.hintText);
			params = (LayoutParams) hint.getLayoutParams();
			params.width = screenHeight*4/3;
			params.height = screenHeight/6;
			hint.setLayoutParams(params);
			
			params = (LayoutParams) (surfaceView = this.findViewById(ViewIds.previewSurface))
					.getLayoutParams();
			params.width = screenHeight*4/3;
			params.height = screenHeight;
			surfaceView.setLayoutParams(params);

			surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(new Callback() {
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
				}

				public void surfaceCreated(SurfaceHolder holder) {
					try {
						// The camera opens only once the surface exists, since setPreviewDisplay
						// needs a holder with a live surface.
						openCamera();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void surfaceDestroyed(SurfaceHolder holder) {
					try {
						if (camera != null) {
							if (previewing)
								camera.stopPreview();
							// Both fields are reset so that a later surfaceCreated reopens the
							// camera through openCamera.
							camera.release();
							camera = null;
							previewing = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		captureButton.setEnabled(true);
	}
}
