/*
 * Checks preview size choice, the preview fill matrix in portrait and landscape, clockwise JPEG
 * rotation, and display orientation for the back and front cameras, all under Robolectric.
 */
package com.xx.uniplugin.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void closestPreviewSize() {
        // Camera.Size is an inner class, so an opened camera is needed to build sizes.
        Camera camera = Camera.open(0);
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(800, 600),
                camera.new Size(1280, 720), camera.new Size(1920, 1080));
        assertSame(sizes.get(3), Tools.getCloselyPreSize(1080, 1920, sizes)); // 一样大，胜过同比例的 1280x720
        // 1000x600 has ratio 1.667. 1280x720 at 1.778 is 0.111 away, nearer than the 0.333 of
        // either 4:3 size.
        assertSame(sizes.get(2), Tools.getCloselyPreSize(1000, 600, sizes)); // 比例最接近
        // 700x480 has ratio 1.458, which is 0.125 from both 640x480 and 800x600, so the earlier
        // 640x480 wins.
        assertSame(sizes.get(0), Tools.getCloselyPreSize(480, 700, sizes)); // 一样接近，用靠前的
    }

    @Test
    public void showMatrixFillsTheViewOnEitherAxis() {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        // Portrait: the preview ratio is swapped to 0.75 against a view ratio of 0.5625, so x
        // scales by 0.75 / 0.5625 = 1.333.
        view.layout(0, 0, 1080, 1920);
        float[] values = new float[9];
        MatrixTools.getShowMatrix(view, 640, 480).getValues(values);
        assertEquals(4 / 3f, values[Matrix.MSCALE_X], 0.001);
        assertEquals(1f, values[Matrix.MSCALE_Y], 0.001);
        view.layout(0, 0, 1920, 1080);
        Matrix matrix = MatrixTools.getShowMatrix(view, 640, 480);
        // Mapping the centre checks that the scale pivots on the view centre.
        float[] centre = {960, 540};
        matrix.mapPoints(centre);
        assertArrayEquals(new float[]{960, 540}, centre, 0.001f);
        matrix.getValues(values);
        assertEquals(1f, values[Matrix.MSCALE_X], 0.001);
        assertEquals(4 / 3f, values[Matrix.MSCALE_Y], 0.001);
    }

    @Test
    public void rotateImageTurnsClockwise() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        // Only the left 20x20 half is painted red; the right half stays blue.
        canvas.clipRect(0, 0, 20, 20);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // Samples are taken at the centres of the two halves, away from the red and blue border.
        Bitmap rotated = Tools.rotateImage(jpeg.toByteArray(), 90);
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        XXCameraTest.assertColor(Color.RED, rotated, 0.5f, 0.25f); // 左边转到了上边
        XXCameraTest.assertColor(Color.BLUE, rotated, 0.5f, 0.75f);
    }

    @Test
    public void displayOrientationFollowsRotationAndMirror() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // At the default rotation 0, the results imply orientation 90 for camera 0 and 270 for
        // camera 1.
        assertEquals(90, Tools.getCameraDisplayOrientation(activity, 0));
        assertEquals(90, Tools.getCameraDisplayOrientation(activity, 1)); // 前置 270 抵消镜像
        // At rotation 180, the back camera gives (90 - 180 + 360) % 360 = 270 and the front gives
        // (360 - 450 % 360) % 360 = 270.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        assertEquals(270, Tools.getCameraDisplayOrientation(activity, 0));
        assertEquals(270, Tools.getCameraDisplayOrientation(activity, 1));
    }
}
