/*
 * Robolectric tests of CardCameraActivity on a landscape 800x480 dp mdpi screen with one fake back
 * camera. A shadow replaces Camera.takePicture, so the JPEG callback receives a real blank image
 * of the configured picture size and the saved file can be decoded. The tests fire the preview
 * surface's callbacks by hand through its fake holder. They check view sizes, the capture path,
 * cancel result codes and reopening the camera.
 */
package com.beldavia.picture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;

import lib.picture.core.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = CardCameraActivityTest.JpegCamera.class)
public class CardCameraActivityTest {

    /** ShadowCamera hands the jpeg callback an empty array; this one hands it a picture of the set size. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The real Camera behind this shadow, handed back as the callback's camera argument.
         */
        @RealObject
        Camera self;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Read at capture time, so the image matches whatever picture size the parameters hold
            // when the shot is taken.
            Camera.Size size = getParameters().getPictureSize();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank ARGB bitmap compressed at quality 80; only its dimensions matter to the
            // assertions.
            Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            // Called synchronously, so the activity's handling of the JPEG finishes before
            // takePicture returns.
            jpeg.onPictureTaken(out.toByteArray(), self);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing so the activity has a camera to open; it is cleared
        // after each test because ShadowCamera keeps this info statically.
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void clearCameras() {
        ShadowCamera.clearCameraInfo();
    }

    private CardCameraActivity start(File target) {
        // The output path goes in through the "dirAndFile" extra; the first test's
        // "card/front.jpg" has no existing parent directory.
        Intent intent = new Intent().putExtra("dirAndFile", target.getPath());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before any assertion.
        return Robolectric.buildActivity(CardCameraActivity.class, intent).setup().get();
    }

    private static void createSurface(CardCameraActivity activity) {
        SurfaceView surface = activity.findViewById(ViewIds.previewSurface);
        // Robolectric creates no surface on its own, so every registered callback is fired by
        // hand; the tests below show this is what starts the preview.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    @Test
    public void capturesCroppedJpegToTheGivenPath() {
        File target = new File(tmp.getRoot(), "card/front.jpg");
        CardCameraActivity activity = start(target);

        // The window must already be full screen when setup() returns.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View preview = activity.findViewById(ViewIds.previewSurface);
        // On this mdpi screen one dp is one pixel: the 640x480 preview fills the height and leaves
        // 800 - 640 = 160 px of width, the capture button's width.
        assertEquals(640, preview.getLayoutParams().width);
        assertEquals(480, preview.getLayoutParams().height);
        assertEquals(160, activity.findViewById(ViewIds.captureButton).getLayoutParams().width);
        // The cancel button's height is checked as the exact pixel value shown.
        assertEquals(235, activity.findViewById(ViewIds.cancelButton).getLayoutParams().height);

        createSurface(activity);
        // activity.camera is read directly, which works because the test is in the activity's
        // package.
        JpegCamera camera = Shadow.extract(activity.camera);
        assertTrue(camera.isPreviewing());
        // The preview size chosen for the camera matches the preview view's 640 px width.
        assertEquals(640, activity.camera.getParameters().getPreviewSize().width);

        activity.findViewById(ViewIds.captureButton).performClick();
        // the camera reports auto focus, so the picture is taken once it has focused
        camera.invokeAutoFocusCallback(true, activity.camera);

        // After the shot the activity finishes with result code 1 and has stopped the preview.
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        assertFalse(camera.isPreviewing());
        Bitmap saved = BitmapFactory.decodeFile(target.getPath());
        // The saved JPEG is the cropped picture, checked at 480 by 320 pixels.
        assertEquals(480, saved.getWidth());
        assertEquals(320, saved.getHeight());
    }

    @Test
    public void cancelReturns321BeforeThePreviewAndZeroWhileItRuns() {
        CardCameraActivity idle = start(new File(tmp.getRoot(), "a.jpg"));
        // Cancelling before any surface exists, so before any preview runs, finishes with result
        // code 321.
        idle.findViewById(ViewIds.cancelButton).performClick();
        assertTrue(idle.isFinishing());
        assertEquals(321, shadowOf(idle).getResultCode());

        CardCameraActivity running = start(new File(tmp.getRoot(), "b.jpg"));
        createSurface(running);
        running.findViewById(ViewIds.cancelButton).performClick();
        // Once the preview runs, cancel gives result code 0 and stops the preview.
        assertEquals(0, shadowOf(running).getResultCode());
        assertFalse(((JpegCamera) Shadow.extract(running.camera)).isPreviewing());
    }

    @Test
    public void recreatedSurfaceReopensTheReleasedCamera() {
        CardCameraActivity activity = start(new File(tmp.getRoot(), "c.jpg"));
        createSurface(activity);
        Camera first = activity.camera;
        SurfaceView surface = activity.findViewById(ViewIds.previewSurface);
        // Destroying the surface must release the camera the activity opened.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        assertTrue(((JpegCamera) Shadow.extract(first)).isReleased());

        // A second surfaceCreated must open a new Camera object, not reuse the released one, and
        // start previewing with it.
        createSurface(activity);
        assertNotSame(first, activity.camera);
        assertTrue(((JpegCamera) Shadow.extract(activity.camera)).isPreviewing());
    }
}
