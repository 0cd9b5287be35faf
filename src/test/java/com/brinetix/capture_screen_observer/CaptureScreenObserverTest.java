/*
 * Runs the screenshot-watching plugin module under Robolectric inside a sample host, saves images
 * through DeviceMediaStore and counts the answers that reach the JS callback. The tests cover the
 * storage-permission request and its outcomes, the age, keyword and duplicate filters, keywords
 * added at run time, and stopping and restarting. Each test gets a fresh host and module, and
 * tearDown turns listening off after it.
 */
package com.brinetix.capture_screen_observer;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;

import device.DeviceMediaStore;
import example.UniAppHostExample.Host;
import example.UniAppHostExample.PrintCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenObserverTest {
    private Host host;
    private CaptureScreenObserver module;
    private final PrintCallback shots = new PrintCallback("onUserCaptureScreen");

    @Before
    public void setUp() throws Exception {
        host = new Host();
        module = (CaptureScreenObserver) host.plugins.get("CaptureScreenObserver");
    }

    @After
    public void tearDown() {
        module.offUserCaptureScreen(new PrintCallback("offUserCaptureScreen"));
    }

    /**
     * The Screenshots folder contains the "screenshot" keyword, so every file saved through this
     * helper counts as a screenshot.
     */
    private void saveScreenshot(String name) {
        DeviceMediaStore.saveImage(host.activity, "Pictures/Screenshots/", name);
    }

    @Test
    public void listensOnceWriteStorageIsGranted() {
        module.onUserCaptureScreen(shots);
        // The module asks for storage permission with request code 123, the same code later passed
        // to onRequestPermissionsResult. No answer comes from the save made before the grant.
        assertEquals(123, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        saveScreenshot("Screenshot_1.png");
        assertEquals(0, shots.answers.size());

        // Once the grant arrives, later saves are reported.
        host.grant();
        saveScreenshot("Screenshot_2.png");
        // Each report is a bare success object; the image path is not part of it.
        assertEquals("{\"success\":true}", JSON.toJSONString(shots.last()));
        saveScreenshot("Screenshot_3.png");
        assertEquals(2, shots.answers.size());

        // 同一页面的另一个模块实例开始监听：之后的截屏回调给最新的回调
        CaptureScreenObserver other = new CaptureScreenObserver();
        // A module built directly has no SDK instance, so the first module's instance is copied in
        // to put both on the same page.
        other.mUniSDKInstance = module.mUniSDKInstance;
        PrintCallback otherShots = new PrintCallback("onUserCaptureScreen");
        other.onUserCaptureScreen(otherShots);
        saveScreenshot("Screenshot_4.png");
        assertEquals(1, otherShots.answers.size());
    }

    @Test
    public void deniedAsksAgainUntilDeniedForGood() {
        module.onUserCaptureScreen(shots);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A rationale that can still be shown marks a plain denial the user may be asked about
        // again.
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        ShadowActivity.PermissionsRequest first = shadowOf(host.activity).getLastRequestedPermission();
        // The first denial must produce a new request object, which assertNotSame detects.
        module.onRequestPermissionsResult(123, permissions, denied);
        ShadowActivity.PermissionsRequest again = shadowOf(host.activity).getLastRequestedPermission();
        assertNotSame(first, again);

        // 用户选了不再询问：系统立即拒绝，不再请求，照样开始监听
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        module.onRequestPermissionsResult(123, permissions, denied);
        // assertSame proves that no further request was made after the final denial.
        assertSame(again, shadowOf(host.activity).getLastRequestedPermission());
        saveScreenshot("Screenshot_1.png");
        // Listening has still started, so the save under Screenshots is reported.
        assertEquals(1, shots.answers.size());
    }

    @Test
    public void otherImagesFireNothing() {
        // A screenshot from before the start, then listening with the permission already given.
        Uri old = DeviceMediaStore.saveImage(host.activity, "Pictures/Screenshots/", "Screenshot_old.png");
        ContentValues earlier = new ContentValues();
        // Moving DATE_ADDED back 60 seconds puts the row well before startListen, beyond the
        // one-second resolution of the comparison.
        earlier.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000 - 60);
        host.activity.getContentResolver().update(old, earlier, null, null);
        // Granting in advance lets onUserCaptureScreen start listening at once, without a
        // permission round trip.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        module.onUserCaptureScreen(shots);
        // The manual notify makes the observer read the newest row, which is the old screenshot,
        // and that row fails the age test.
        host.activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // idle runs the queued main-looper work where the observers deliver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shots.answers.size());

        // A newer row, but its path has no keyword.
        DeviceMediaStore.saveImage(host.activity, "DCIM/Camera/", "IMG_1.jpg");
        assertEquals(0, shots.answers.size());

        // The same screenshot notified twice is reported once.
        Uri shot = DeviceMediaStore.saveImage(host.activity, "Pictures/Screenshots/", "Screenshot_new.png");
        // The second notify for the same image finds its path already reported.
        host.activity.getContentResolver().notifyChange(shot, null);
        shadowOf(Looper.getMainLooper()).idle();
        // One answer in total: the save was reported and the repeated notify was dropped.
        assertEquals(1, shots.answers.size());
    }

    @Test
    public void addedKeywordCountsToo() {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        module.onUserCaptureScreen(shots);
        // "Capture_1.png" under DCIM contains none of the default keywords, since each capture
        // keyword needs "screen" before it.
        DeviceMediaStore.saveImage(host.activity, "DCIM/", "Capture_1.png");
        assertEquals(0, shots.answers.size());

        PrintCallback added = new PrintCallback("addPathKeyword");
        // The list repeats "capture_" and includes the built-in "screenshot", and the checks below
        // show neither ends up twice.
        module.addPathKeyword(JSON.parseObject("{\"keywords\":[\"capture_\",\"capture_\",\"screenshot\"]}"), added);
        assertEquals("{\"success\":true}", JSON.toJSONString(added.last()));
        // KEYWORDS is static, so this checks the list that every manager reads.
        assertEquals(1, ScreenShotListenManager.KEYWORDS.stream().filter("capture_"::equals).count());
        assertEquals(1, ScreenShotListenManager.KEYWORDS.stream().filter("screenshot"::equals).count());
        // "capture_" matches the lowercased "capture_2.png".
        DeviceMediaStore.saveImage(host.activity, "DCIM/", "Capture_2.png");
        assertEquals(1, shots.answers.size());
    }

    @Test
    public void offStopsAndOnListensAfresh() {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        module.onUserCaptureScreen(shots);
        PrintCallback off = new PrintCallback("offUserCaptureScreen");
        // After off, the save below reaches no one.
        module.offUserCaptureScreen(off);
        assertTrue(off.last().getBooleanValue("success"));
        saveScreenshot("Screenshot_1.png");
        assertEquals(0, shots.answers.size());

        // The same callback is reused. Screenshot_2 becomes its first answer, so listening
        // restarts after off.
        module.onUserCaptureScreen(shots);
        saveScreenshot("Screenshot_2.png");
        assertEquals(1, shots.answers.size());
    }
}
