/*
 * Walks through the first launch and then a later launch, rendering each screen's root view into
 * an ARGB bitmap with native graphics and writing numbered PNGs. A LauncherTest instance acts as
 * the fixture, so its setUp and tearDown supply the mock server and the rewired meta-data. Order
 * matters: the later launch relies on the consent and version stored by the first launch in the
 * same test.
 */
package com.talsaza.femas.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.talsaza.femas.common.R;
import com.talsaza.femas.common.activity.FmUserGuideActivity;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.res.Ids;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.syvarel.hybridx.HybridActivity;

/**
 * Starts the app from its launcher and saves a PNG of each screen it shows under
 * target/screenshots: mvn -B test -Dtest=ScreenshotsTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotsTest {
    final File dir = new File("target/screenshots");
    /**
     * Not the running test class, so its setUp and tearDown are called by hand.
     */
    final LauncherTest fixture = new LauncherTest();
    /**
     * Numbers the files in save order, so 03-guide-1.png sorts after 02-policy-dialog.png.
     */
    int count;

    @Before
    public void setUp() throws Exception {
        fixture.setUp();
        dir.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        fixture.tearDown();
    }

    void save(String name, View view) throws Exception {
        View root = view.getRootView();
        // A root that has not been laid out has zero width, and a zero-size bitmap cannot be
        // created. Such a root is measured to at most 640 by 960 and laid out at its measured
        // size.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(320 * 2, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(480 * 2, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++count, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress returns false when encoding fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstAndLaterLaunch() throws Exception {
        // First launch: welcome, policy dialog, guide pages, main page.
        LauncherActivity splash = LauncherTest.launch(LauncherActivity.class, null);
        idle();
        save("splash", splash.getWindow().getDecorView());
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        save("policy-dialog", dialog.getWindow().getDecorView());
        dialog.findViewById(Ids.confirmPositiveButton).performClick();
        Intent guideIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        FmUserGuideActivity guide = LauncherTest.launch(FmUserGuideActivity.class, guideIntent);
        ViewPager pager = guide.findViewById(R.id.fm_viewpager);
        // One shot per guide page, counted from the adapter.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            idle();
            save("guide-" + (i + 1), guide.getWindow().getDecorView());
        }
        guide.findViewById(R.id.fm_user_guide_start).performClick();
        shadowOf(splash).receiveResult(guideIntent, Activity.RESULT_OK, null);
        Intent main = LauncherTest.mainPage(splash);
        // The main page is really started from the intent so it can be drawn.
        Activity page = Robolectric.buildActivity(HybridActivity.class, main).setup().get();
        idle();
        save("main-page", page.getWindow().getDecorView());

        // Later launch: the cached ad with its countdown.
        FmStorageManager.setItem(RuntimeEnvironment.getApplication(), "femasAdUrl", fixture.server.url("/ad.png").toString());
        LauncherActivity later = LauncherTest.launch(LauncherActivity.class, null);
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        LauncherTest.waitFor(() -> later.findViewById(R.id.femas_iv_ad_img).getVisibility() == View.VISIBLE);
        save("ad-countdown", later.getWindow().getDecorView());
    }
}
