/*
 * Robolectric tests that drive the xx-camera component, created through the Host helper, and its
 * CameraManager, then check the JSON answers gathered by PrintCallback along with the shadowed
 * Camera's parameters, the TextureView's transform and decoded pictures. setUp builds a fresh Host
 * for each test and keeps the component, its manager and its preview view in fields, and tearDown
 * destroys the component and clears the static Tools.productKey. A camera opens only once
 * permission is granted and the preview surface is available. Tests either do both up front
 * through open, or do them one at a time to watch the call wait. Calling manager directly avoids
 * the refusal that the component's own openCamera gives once a product key is set.
 */
package com.xx.uniplugin.camera;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.TextureView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.UniAppHostExample.Host;
import example.UniAppHostExample.PrintCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XXCameraTest {
    private Host host;
    private XXCamera component;
    /**
     * The component's own manager, so manager.camera is the same Camera that component calls act
     * on.
     */
    private CameraManager manager;
    /**
     * The preview view; tests compare its size, scale and transform with what the camera delivers.
     */
    private TextureView textureView;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The cast holds only while dcloud_uniplugins.json maps the name xx-camera to XXCamera; a
        // missing entry gives null and fails on the next line.
        component = (XXCamera) host.plugins.get("xx-camera");
        manager = component.cameraManager;
        // Relies on the preview TextureView being the first child of the component's host view.
        textureView = (TextureView) component.getHostView().getChildAt(0);
    }

    @After
    public void tearDown() {
        // Tests that already called destroy get a second call here, so destroy has to tolerate
        // being repeated.
        component.destroy();
        // productKey is static and outlives the component; clearing it keeps a key set by one test
        // out of the next.
        Tools.productKey = "";
    }

    static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    // 权限已给、界面已就绪，在授权检查之后通过 CameraManager 打开
    private PrintCallback open(String options) {
        // Granting straight on the shadow application means no permission request is made, so no
        // Host.grant is needed.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Surface first, then open: with both conditions met the openCamera answer arrives at once
        // instead of waiting, as previewWaitsForGrantAndSurfaceThenFillsView shows.
        host.surfaceReady("xx-camera");
        PrintCallback opened = new PrintCallback("openCamera");
        manager.openCamera(json(options), opened);
        return opened;
    }

    static void assertColor(int expected, Bitmap bitmap, float fx, float fy) {
        // Samples at a fraction of the size, e.g. fx 0.25 on a 320-wide image gives x 80; fx or fy
        // of 1 would land one past the last pixel and throw.
        int pixel = bitmap.getPixel((int) (fx * bitmap.getWidth()), (int) (fy * bitmap.getHeight()));
        // Each channel may differ by up to 59, which leaves room for JPEG loss and filtered
        // scaling in the pictures.
        assertTrue(Math.abs(Color.red(pixel) - Color.red(expected)) < 60
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 60
                && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 60);
    }

    static Bitmap decode(String base64) {
        // The basic decoder, so the answer must be standard Base64 without line breaks or it
        // throws.
        byte[] bytes = Base64.getDecoder().decode(base64);
        // Gives null when the bytes are not an image, which then fails in the caller at getWidth.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void licenceCheckRefusesAndKeyDoesNotPass() {
        component.setProductKey("anything");
        PrintCallback opened = new PrintCallback("openCamera");
        // The component's openCamera refuses with the product key set and opens no camera.
        component.openCamera(json("{\"cameraId\":0}"), opened);
        assertEquals("{\"msg\":\"已过测试时间\",\"success\":false}", JSON.toJSONString(opened.last()));
        assertNull(manager.camera);

        // After opening through the manager a camera exists, yet the component's calls below still
        // do nothing: takePicture never answers, scaleX stays 1 and the mirror flag stays true.
        open("{\"cameraId\":0}");
        PrintCallback taken = new PrintCallback("takePicture");
        component.takePicture(json("{\"base64\":true}"), taken);
        assertEquals(0, taken.answers.size());
        component.setMirror(false);
        assertEquals(1f, textureView.getScaleX(), 0);
        assertTrue(FocusTools.isMirror);
    }

    @Test
    public void previewWaitsForGrantAndSurfaceThenFillsView() {
        PrintCallback opened = new PrintCallback("openCamera");
        // No permission yet, so the manager asks under request code 100 and does not answer.
        manager.openCamera(json("{\"cameraId\":0}"), opened);
        assertEquals(100, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.grant();
        // Permission alone is not enough; the open still waits for the surface.
        assertEquals(0, opened.answers.size());
        host.surfaceReady("xx-camera");
        assertTrue(opened.last().getBooleanValue("success"));

        // 320x414 view: of 1280x720, 640x480 and 800x600, 640x480 is nearest, and the first of the tie.
        Camera.Parameters params = manager.camera.getParameters();
        assertEquals(640, params.getPreviewSize().width);
        // The picture size follows the chosen preview width of 640.
        assertEquals(640, params.getPictureSize().width);
        assertEquals(90, shadowOf(manager.camera).getDisplayOrientation());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
        // Equality with a transform computed afresh from the view and 640x480 shows the view was
        // fitted to the chosen preview size.
        Matrix expected = MatrixTools.getShowMatrix(textureView, 640, 480);
        assertEquals(expected, textureView.getTransform(null));

        PrintCallback dimensions = new PrintCallback("getCurrentDimensions");
        component.getCurrentDimensions(dimensions);
        // The reported height is 480, the camera's own landscape size, not turned to the portrait
        // view.
        assertEquals(480, dimensions.last().getIntValue("height"));
    }

    @Test
    public void takePictureGivesUprightViewShapedImage() throws Exception {
        open("{\"cameraId\":0}");
        PrintCallback taken = new PrintCallback("takePicture");
        manager.takePicture(json("{\"base64\":true,\"autoFocus\":true}"), taken);
        // Robolectric's camera shadow holds the callback given to autoFocus; firing it with
        // success lets the picture waiting on focus go ahead.
        shadowOf(manager.camera).invokeAutoFocusCallback(true, manager.camera);
        JSONObject answer = taken.last();
        Bitmap image = decode(answer.getString("base64"));
        // The picture is cut to the view's aspect, within 0.01.
        assertEquals((float) textureView.getWidth() / textureView.getHeight(), (float) image.getWidth() / image.getHeight(), 0.01);
        // Red at the top left and yellow at the bottom right match the upright scene, so the
        // sensor's 90-degree turn has been undone.
        assertColor(Color.RED, image, 0.25f, 0.25f);
        assertColor(Color.YELLOW, image, 0.75f, 0.75f);
        byte[] file = Files.readAllBytes(Paths.get(answer.getString("filePath").substring("file://".length())));
        Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertEquals(image.getWidth(), saved.getWidth());

        // Without autoFocus no callback is needed. The crop x 0..0.5, y 0.5..1 is the bottom-left
        // quarter, so the width halves.
        manager.takePicture(json("{\"base64\":true,\"saveFile\":false,\"isMirror\":true,\"x\":0,\"y\":0.5,\"w\":0.5,\"h\":0.5}"), taken);
        Bitmap cut = decode(taken.last().getString("base64"));
        assertEquals(image.getWidth() / 2, cut.getWidth());
        // Unmirrored, the bottom-left quarter would be blue; a horizontal flip brings the yellow
        // bottom-right there, and its centre is sampled.
        assertColor(Color.YELLOW, cut, 0.5f, 0.5f); // 镜像后左下是黄色
        // With saveFile false no file is written and the key is left out.
        assertFalse(taken.last().containsKey("filePath"));
    }

    @Test
    public void recordsOnceAudioIsGranted() {
        // Only CAMERA is granted here, and no camera is opened yet.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.surfaceReady("xx-camera");
        PrintCallback stopped = new PrintCallback("stopRecord");
        component.stopRecord(stopped);
        // Stopping when nothing is recording answers failure.
        assertFalse(stopped.last().getBooleanValue("success"));

        PrintCallback started = new PrintCallback("startRecord");
        component.startRecord(new JSONObject(), started);
        // Recording needs a further permission, requested under code 200.
        assertEquals(200, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.grant();
        assertFalse(started.last().getBooleanValue("success")); // 摄像头还没打开
        // This answer is not checked; the open only gives startRecord a camera.
        manager.openCamera(json("{\"cameraId\":0}"), new PrintCallback("openCamera"));
        component.startRecord(new JSONObject(), started);
        assertTrue(started.last().getBooleanValue("success"));
        component.startRecord(new JSONObject(), started);
        // A second start while recording answers failure.
        assertFalse(started.last().getBooleanValue("success"));
        component.stopRecord(stopped);
        assertTrue(stopped.last().getString("path").endsWith(".mp4"));
    }

    @Test
    public void currentImageIsWhatTheViewShows() {
        open("{\"cameraId\":0}");
        PrintCallback current = new PrintCallback("getCurrentImage");
        // Unlike takePicture, this answer names its file under img rather than filePath.
        component.getCurrentImage(json("{\"base64\":true}"), current);
        Bitmap image = decode(current.last().getString("base64"));
        assertEquals(textureView.getWidth(), image.getWidth());
        // The current image keeps the view's full size, with no crop.
        assertEquals(textureView.getHeight(), image.getHeight());
        // Green at the top right shows the view's frame is taken as shown, neither turned nor
        // mirrored.
        assertColor(Color.GREEN, image, 0.75f, 0.25f);
        assertTrue(new File(current.last().getString("img").substring("file://".length())).exists());
    }

    @Test
    public void camerasAndSizes() {
        PrintCallback cameras = new PrintCallback("getCameras");
        component.getCameras(cameras);
        // Compares as text, so the key order fastjson writes is part of the expectation.
        assertEquals("[{\"orientation\":90,\"cameraId\":0,\"facing\":0},{\"orientation\":270,\"cameraId\":1,\"facing\":1}]",
                cameras.last().getJSONArray("cameras").toJSONString());
        PrintCallback sizes = new PrintCallback("sizes");
        component.getSupportedPreviewSizes(sizes);
        // Asked before any camera is open, the no-argument form answers failure.
        assertFalse(sizes.last().getBooleanValue("success"));

        component.getSupportedPreviewSizesByCameraId(json("{\"cameraId\":1}"), sizes);
        // A code different from openCamera's 100 and startRecord's 200, since Host.grant passes
        // each result to every plug-in and only the code tells which pending call it answers.
        assertEquals(500, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.grant();
        // The shadowed camera offers three preview sizes: 1280x720, 640x480 and 800x600.
        assertEquals(3, sizes.last().getJSONArray("sizes").size());
        component.getSupportedPictureSizesByCameraId(json("{\"cameraId\":0}"), sizes);
        assertEquals(3, sizes.last().getJSONArray("sizes").size());
        component.getSupportedPictureSizes(sizes);
        // After the by-id calls the no-argument form succeeds, unlike the first
        // getSupportedPreviewSizes call.
        assertTrue(sizes.last().getBooleanValue("success"));

        PrintCallback view = new PrintCallback("getViewSize");
        component.getViewSize(view);
        assertEquals(textureView.getWidth(), view.last().getIntValue("width"));
    }

    @Test
    public void switchReleaseAndFlash() {
        open("{\"cameraId\":0}");
        component.flashOpen();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, manager.camera.getParameters().getFlashMode());
        component.flashClose();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, manager.camera.getParameters().getFlashMode());

        PrintCallback switched = new PrintCallback("switchCamera");
        component.switchCamera(json("{\"cameraId\":0}"), switched);
        // Switching to the camera already in use answers failure and keeps it.
        assertFalse(switched.last().getBooleanValue("success"));
        Camera back = manager.camera;
        component.switchCamera(json("{\"cameraId\":1}"), switched);
        assertTrue(switched.last().getBooleanValue("success"));
        assertTrue(shadowOf(back).isReleased());
        // The front camera, whose sensor sits at 270, also ends up at 90 in the portrait view.
        assertEquals(90, shadowOf(manager.camera).getDisplayOrientation());
        component.flashOpen();
        // flashOpen does not put the front camera into torch mode.
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, manager.camera.getParameters().getFlashMode());

        Camera front = manager.camera;
        component.release();
        // release clears the manager's camera as well as releasing it.
        assertNull(manager.camera);
        assertTrue(shadowOf(front).isReleased());

        open("{\"cameraId\":0}");
        // Registers a zoom listener so that destroy has one to clear.
        component.onZoomValueChange(new PrintCallback("onZoomValueChange"));
        Camera last = manager.camera;
        component.destroy();
        assertTrue(shadowOf(last).isReleased());
        // Both flash calls must cope with the camera already released by destroy.
        component.flashOpen(); // 后置摄像头已释放
        component.flashClose();
        assertNull(FocusTools.zoomChageJsCallback);
    }
}
