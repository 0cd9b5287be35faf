/*
 * Drives FocusTools with real touch events on the camera component's TextureView under
 * Robolectric. It checks the focus square, the focus and metering rectangles, pinch zoom steps and
 * the JS zoom callback, and the component's zoom and auto-focus calls. setUp grants the camera
 * permission, readies the surface and opens camera 0. FocusTools keeps its settings in static
 * fields, so tearDown restores the ones these tests change.
 */
package com.xx.uniplugin.camera;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.alibaba.fastjson.JSON;

import example.UniAppHostExample.Host;
import example.UniAppHostExample.PrintCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FocusToolsTest {
    private XXCamera component;
    private Camera camera;
    private TextureView textureView;

    @Before
    public void setUp() throws Exception {
        Host host = new Host();
        component = (XXCamera) host.plugins.get("xx-camera");
        textureView = (TextureView) component.getHostView().getChildAt(0);
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.surfaceReady("xx-camera");
        // 授权检查之后，通过 CameraManager 打开
        component.cameraManager.openCamera(JSON.parseObject("{\"cameraId\":0}"), new PrintCallback("openCamera"));
        camera = component.cameraManager.camera;
    }

    @After
    public void tearDown() {
        component.destroy();
        FocusTools.isMirror = true;
        FocusTools.enableTouch = true;
        FocusTools.touchStep = 1;
        FocusTools.focusScal = 1;
    }

    // 一个手指一对坐标
    private void touch(int action, float... xy) {
        // The pointer count is half the coordinate list, and ids follow array order, so each
        // pointer's index equals its id.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the coords come meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        textureView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void tap(float x, float y) {
        // FocusTools ignores the down and focuses on the up.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void tapFocusesThereAndShowsTheSquare() {
        // The 100x100 square and the 600-wide rectangle checked below show the width, height and
        // coefficient taking effect.
        component.setFocusStyle(JSON.parseObject("{\"color\":\"#FF0000\",\"width\":100,\"height\":100,\"coefficient\":2}"), new PrintCallback("setFocusStyle"));
        SquareView square = FocusTools.squareView;
        assertEquals(View.INVISIBLE, square.getVisibility());
        tap(80, 100);
        assertEquals(View.VISIBLE, square.getVisibility());
        // 80 - 100 / 2 = 30 and 100 - 100 / 2 = 50.
        assertEquals(30f, square.getX(), 0);
        assertEquals(50f, square.getY(), 0);
        Camera.Parameters params = camera.getParameters();
        Rect area = params.getFocusAreas().get(0).rect;
        // For y, 100 of 414 gives (int) -516.9 = -516, and subtracting 300 gives -816.
        assertEquals(new Rect(-800, -816, -200, -216), area); // 300 x 2 wide, around (80, 100) of 320 x 414
        assertEquals(area, params.getMeteringAreas().get(0).rect);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
        // The shadow camera calls the auto-focus callback only when told to, and doing so hides
        // the square.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(View.INVISIBLE, square.getVisibility());

        // 预览被翻转时，聚焦框在镜像的 x；角上的区域留在 -1000..1000 之内
        FocusTools.isMirror = false;
        // At the corner, screen x flips to the full width minus half the square. The raw x still
        // maps to -1000 - 300, which clamps to -1000.
        tap(0, 0);
        assertEquals(textureView.getWidth() - 50f, square.getX(), 0);
        assertEquals(new Rect(-1000, -1000, -400, -400), camera.getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void pinchZoomsWithinBoundsAndReports() {
        PrintCallback zoom = new PrintCallback("onZoomValueChange");
        component.onZoomValueChange(zoom);
        FocusTools.touchStep = 4;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer index is shifted into the action, and getActionMasked strips it, so
        // FocusTools sees POINTER_DOWN and seeds a distance of about 70.7 and a zoom of 0.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 150);
        // Each move widens the spread, so each counts as one step of 4: 4, 8, then 12 clamped to
        // 10. The fourth move stays at 10 and sends no callback.
        for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, 100, 100, 150 + 10 * i, 150 + 10 * i);
        assertEquals(10, camera.getParameters().getZoom());
        // Narrowing gives 6, 2, then -2 clamped to 0, and a last move that stays at 0 with no
        // callback. The expected list therefore holds only the changes.
        for (int i = 3; i >= 0; i--) touch(MotionEvent.ACTION_MOVE, 100, 100, 150 + 10 * i, 150 + 10 * i);
        assertEquals(0, camera.getParameters().getZoom());
        assertEquals(Arrays.asList(4, 8, 10, 6, 2, 0), zoom.answers);

        // With touch zoom off, even a much wider spread leaves the zoom at 0.
        FocusTools.enableTouch = false;
        touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 200);
        assertEquals(0, camera.getParameters().getZoom());
    }

    @Test
    public void zoomFactorAndAutoFocusAnswer() {
        PrintCallback max = new PrintCallback("getMaxZoomFactor");
        component.getMaxZoomFactor(max);
        // The same maximum of 10 caps the pinch test.
        assertEquals(10, max.last().getIntValue("value"));
        PrintCallback zoom = new PrintCallback("onZoomValueChange");
        component.onZoomValueChange(zoom);
        // setZoomFactor fires the zoom callback once, with the new value.
        component.setZoomFactor(JSON.parseObject("{\"value\":3}"));
        assertEquals(3, camera.getParameters().getZoom());
        assertEquals(Arrays.asList(3), zoom.answers);

        PrintCallback focused = new PrintCallback("androidAutoFocus");
        component.androidAutoFocus(Camera.Parameters.FOCUS_MODE_AUTO, focused);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        assertEquals(0, focused.answers.size());
        // The answer only comes after the focus callback, and the mode then changes to continuous
        // picture.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
        assertTrue(focused.last().getBooleanValue("success"));
    }
}
