/*
 * Turns touches on the camera preview into camera actions: lifting a single finger focuses and
 * meters at the touched spot, and a two-finger move steps the zoom up or down. All state is in
 * static fields, so every caller shares the square, the settings, the zoom accumulator and the
 * last finger distance. A pinch depends on ACTION_POINTER_DOWN arriving first, because that event
 * seeds the distance and the accumulator from the camera before any ACTION_MOVE compares against
 * them.
 */
package com.xx.uniplugin.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Collections;
import java.util.List;

/**
 * 预览的触摸：单指点击聚焦，双指缩放
 */
public class FocusTools {
    public static SquareView squareView = null; // 聚焦框
    public static float focusScal = 1; // 聚焦区域的系数
    public static double touchStep = 1; // 双指每次移动缩放的步长
    public static boolean enableTouch = true; // 是否可以双指缩放
    public static boolean isMirror = true; // 为 false 时预览被左右翻转了
    public static UniJSCallback zoomChageJsCallback = null; // 缩放改变的回调

    /**
     * A double, so a fractional touchStep builds up across moves until the integer zoom changes.
     * With step 0.4 the value goes 0.4, 0.8, 1.2, and the zoom only becomes 1 on the third move.
     */
    private static double zoomValue = 0; // 当前累计的缩放值
    private static float oldDist = 0; // 上一次两指的距离

    public static void onTouch(View v, MotionEvent event, Camera camera) {
        // A single pointer acts only on ACTION_UP, so a one-finger drag focuses where it ends and
        // its down and move events are ignored.
        if (event.getPointerCount() == 1) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                handleFocus(v, event, camera);
            }
            return;
        }
        // With two or more pointers, only the first two are measured.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = getFingerSpacing(event);
                // Seeding from the camera makes a pinch continue from the current zoom, including
                // a zoom that was set some other way.
                zoomValue = camera.getParameters().getZoom();
                break;
            case MotionEvent.ACTION_MOVE:
                // While zoom is disabled oldDist is not updated either, so the next enabled move
                // compares against the distance from the last tracked event.
                if (!enableTouch) break;
                float newDist = getFingerSpacing(event);
                // Only the direction of the change matters: each move event is one step of
                // touchStep, however far the fingers moved.
                if (newDist > oldDist) {
                    handleZoom(touchStep, camera); // 放大
                } else if (newDist < oldDist) {
                    handleZoom(-touchStep, camera); // 缩小
                }
                oldDist = newDist;
                break;
        }
    }

    private static float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static void handleZoom(double step, Camera camera) {
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) return;
        // Example: with max 10 and step 4, the value goes 8 to 12, which clamps to 10. A pinch
        // back then starts from 10 and gives 6, not 8.
        zoomValue = Math.max(0, Math.min(params.getMaxZoom(), zoomValue + step));
        // Truncates toward zero. The camera and the callback are touched only when this integer
        // differs from the current zoom.
        int zoom = (int) zoomValue;
        if (zoom != params.getZoom()) {
            params.setZoom(zoom);
            camera.setParameters(params);
            // invokeAndKeepAlive lets the same JS callback fire again on every later change.
            if (zoomChageJsCallback != null) zoomChageJsCallback.invokeAndKeepAlive(zoom);
        }
    }

    private static void handleFocus(View v, MotionEvent event, Camera camera) {
        float x = event.getX();
        float y = event.getY();
        // 显示聚焦框：预览被翻转时，手指在屏幕上的位置是镜像的 x
        if (squareView != null) {
            float screenX = isMirror ? x : v.getWidth() - x;
            // Centres the square on the finger using its layout size. A 100-wide square tapped at
            // x 80 sits at x 30.
            squareView.setX(screenX - squareView.getLayoutParams().width / 2f);
            squareView.setY(y - squareView.getLayoutParams().height / 2f);
            squareView.setVisibility(View.VISIBLE);
        }
        // 视图映射到摄像头的 -1000..1000 区域
        int areaSize = (int) (300 * focusScal);
        // Uses the raw touch x, not screenX. Example: x 80 of width 320 maps to -500, and
        // subtracting half of a 600 side gives -800.
        int left = clamp((int) (x / v.getWidth() * 2000 - 1000) - areaSize / 2, areaSize);
        int top = clamp((int) (y / v.getHeight() * 2000 - 1000) - areaSize / 2, areaSize);
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(new Rect(left, top, left + areaSize, top + areaSize), 1000));

        Camera.Parameters params = camera.getParameters();
        // Each list is applied only when the camera accepts at least one area of that kind.
        if (params.getMaxNumFocusAreas() > 0) params.setFocusAreas(areas);
        if (params.getMaxNumMeteringAreas() > 0) params.setMeteringAreas(areas);
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // Any focus run in progress is cancelled before the new areas and mode are applied, so the
        // autoFocus below works on the new spot.
        camera.cancelAutoFocus();
        camera.setParameters(params);
        // The square stays visible until this callback fires, whether focusing succeeded or not.
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // 聚焦完毕，隐藏聚焦框
                if (squareView != null) squareView.setVisibility(View.INVISIBLE);
            }
        });
    }

    // 区域保持在 -1000..1000 之内
    private static int clamp(int start, int areaSize) {
        // The lower bound is -1000 and the upper bound is 1000 - areaSize, so the whole square
        // fits. A 600 side tapped at the left edge gives -1300, which becomes -1000.
        return Math.max(-1000, Math.min(1000 - areaSize, start));
    }
}
