/*
 * Tests SystemPlugin actions through Page, reading the intents it starts from the activity
 * shadow's queue. Action 1001 downloads an apk with progress and then offers to install it, and
 * 1002 offers the install of a file already downloaded. Action 1003 checks location permissions,
 * 1005 and 1009 set window flags, 1006 and 1010 open a browser and a store page, and 1007 saves a
 * base64 image to the gallery. The package manager shadow is given the archive's package info and
 * an installer activity. The install is offered only when the archive has this app's package name
 * and the installed app's signature.
 */
package com.talsaza.femas.common.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.talsaza.femas.common.manager.FmStorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemPluginTest {
    private static final String APK = "application/vnd.android.package-archive";
    private Page page;
    private ShadowActivity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots per authority; every test has new app folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        page = new Page();
        activity = shadowOf(page.activity);
        // The installed app gets signature "0a"; downloaded() sets the archive's signature, so
        // each test chooses a match or a mismatch.
        shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName()).signatures =
                new Signature[]{new Signature("0a")};
    }

    /** What the package manager reads from the downloaded apk. */
    private void downloaded(String packageName, String signature) {
        PackageInfo apk = new PackageInfo();
        apk.packageName = packageName;
        apk.signatures = new Signature[]{new Signature(signature)};
        // The archive info is keyed by the fixed download path in the app's external downloads
        // folder, not by the URL's file name.
        File file = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "femasapp-release.apk");
        shadowOf(page.activity.getPackageManager()).setPackageArchiveInfo(file.getPath(), apk);
    }

    private void addInstaller() throws Exception {
        // Registers an activity for ACTION_VIEW on the apk MIME type so the install intent
        // resolves; without it 1002 shows a failure toast instead.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
        ShadowPackageManager pm = shadowOf(page.activity.getPackageManager());
        pm.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(APK);
        pm.addIntentFilterForActivity(installer, filter);
    }

    private Intent awaitStarted() throws InterruptedException {
        Intent intent;
        // Polls every 20 ms for up to 500 rounds, about 10 s, because the install is started after
        // the download on another thread.
        for (int i = 0; (intent = activity.getNextStartedActivity()) == null && i < 500; i++) Thread.sleep(20);
        return intent;
    }

    private void assertInstallOffered(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(APK, intent.getType());
        // The file is shared as a content URI under the provider's download path, so the intent
        // must grant read access.
        assertEquals("content://com.talsaza.femas.common.femas.provider/femas_download/femasapp-release.apk", intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadsApkWithProgressThenOffersInstall() throws Exception {
        // 20000 bytes from a fixed seed, so the saved file can be compared byte for byte.
        byte[] apk = new byte[20000];
        new Random(1).nextBytes(apk);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        server.start();
        addInstaller();
        downloaded(page.activity.getPackageName(), "0a");
        page.call(SystemPlugin.class, "1001", server.url("/femasapp.apk").toString());
        int last = -1, hundreds = 0;
        // Every progress result must be true and not lower than the last; the loop ends once 100
        // has been reported twice.
        while (hundreds < 2) {
            String r = page.next();
            int progress = Integer.parseInt(r.substring(5));
            assertTrue(r, r.startsWith("true:") && progress >= last);
            last = progress;
            if (progress == 100) hundreds++;
        }
        assertInstallOffered(awaitStarted());
        File file = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "femasapp-release.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        server.shutdown();
    }

    @Test
    public void failedDownloadReportsFailure() throws Exception {
        MockWebServer server = new MockWebServer();
        // A 404 is reported as a failure, and no install is started.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        server.start();
        String url = server.url("/femasapp.apk").toString();
        addInstaller();
        downloaded(page.activity.getPackageName(), "0a");
        page.call(SystemPlugin.class, "1001", url);
        assertEquals("false:文件下载失败", page.next());
        page.idle();
        assertNull(activity.getNextStartedActivity());
        server.shutdown();
        // After shutdown the same URL cannot connect, and this is reported the same way.
        page.call(SystemPlugin.class, "1001", url);
        assertEquals("false:文件下载失败", page.next());
    }

    @Test
    public void installOffersOnlyThisAppsUpdateOrSaysItCannot() throws Exception {
        downloaded(page.activity.getPackageName(), "0a");
        // With no installer registered, nothing is started and a toast reports the failure.
        page.call(SystemPlugin.class, "1002", "");
        page.idle();
        assertNull(activity.getNextStartedActivity());
        assertEquals("安装失败", ShadowToast.getTextOfLatestToast());
        addInstaller();
        // Neither a different package name nor a different signature ("0b") leads to an install
        // intent.
        downloaded("com.other.app", "0a");
        page.call(SystemPlugin.class, "1002", "");
        downloaded(page.activity.getPackageName(), "0b");
        page.call(SystemPlugin.class, "1002", "");
        page.idle();
        assertNull(activity.getNextStartedActivity());
        downloaded(page.activity.getPackageName(), "0a");
        page.call(SystemPlugin.class, "1002", "");
        page.idle();
        assertInstallOffered(activity.getNextStartedActivity());
    }

    @Test
    public void locationPermissionsAskedWhenMissing() throws Exception {
        page.call(SystemPlugin.class, "1003", "");
        // With neither permission granted, the result is "false:" with empty text, and coarse and
        // fine location are requested in that order.
        assertEquals("false:", page.next());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                activity.getLastRequestedPermission().requestedPermissions);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        page.call(SystemPlugin.class, "1003", "");
        // Once both are granted, the same call returns "true:".
        assertEquals("true:", page.next());
    }

    @Test
    public void secureWindowAndKeepScreenOn() {
        page.call(SystemPlugin.class, "1005", "");
        // Action 1009 also stores "true" or "false" under isKeepScreenOn through FmStorageManager.
        page.call(SystemPlugin.class, "1009", "true");
        page.idle();
        int flags = page.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("true", FmStorageManager.read(page.activity, "isKeepScreenOn"));
        page.call(SystemPlugin.class, "1009", "false");
        page.idle();
        // Only the keep-screen-on bit is cleared here.
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("false", FmStorageManager.read(page.activity, "isKeepScreenOn"));
    }

    @Test
    public void opensBrowserAndAppStore() {
        page.call(SystemPlugin.class, "1006", "http://127.0.0.1/notice.html");
        page.call(SystemPlugin.class, "1010", "");
        // An empty parameter opens this app's own store page; a package name opens the page for
        // that package.
        page.call(SystemPlugin.class, "1010", "com.other.app");
        page.idle();
        // the most recent first
        assertEquals("market://details?id=com.other.app", activity.getNextStartedActivity().getDataString());
        assertEquals("market://details?id=com.talsaza.femas.common", activity.getNextStartedActivity().getDataString());
        Intent browser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/notice.html", browser.getDataString());
        // The browser intent carries CATEGORY_BROWSABLE.
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void savesBase64ImageToGallery() {
        // A 3x2 PNG is sent as a data URI; a second call with "A" as data must add no insert,
        // since only one is recorded.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowContentResolver resolver = shadowOf(page.activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registers a stream for the URI the resolver shadow gives the first insert, so the
        // written bytes can be read back.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);

        page.call(SystemPlugin.class, "1007", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        page.call(SystemPlugin.class, "1007", "A");
        page.idle();
        assertEquals(1, resolver.getInsertStatements().size());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The first four bytes are the PNG signature, so the image was written as PNG.
        assertEquals("\u0089PNG", new String(saved.toByteArray(), 0, 4, StandardCharsets.ISO_8859_1));
    }
}
