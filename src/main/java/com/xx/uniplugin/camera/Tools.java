/*
 * Static helpers that the camera plugin uses around opening a camera, orienting and sizing its
 * preview, and saving pictures. It also has a usage gate and a JS listing of the device's cameras.
 * Two values are shared process-wide: productKey, read by the gate, and a running counter that
 * keeps generated file names distinct.
 */
package com.xx.uniplugin.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Surface;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

public class Tools {
    public static String productKey = ""; // 授权码，setProductKey 设置
    /**
     * Compared with the lowercase 32-digit hex string that md5 produces.
     */
    private static final String PRODUCT_KEY_MD5 = "51b745025aee2c6a5628ae3dd9fc6a06"; // 授权码的 MD5
    private static final long TEST_END_TIME = 1735660800000L; // 测试期结束：2025-01-01 00:00（北京时间）
    /**
     * Joined with the millisecond time in getFileName, so two names requested in the same
     * millisecond still differ.
     */
    private static int fileIndex = 0; // 文件序号，保证文件名不重复

    /**
     * 是否可以使用：测试期内，或者授权码正确
     */
    public static boolean isProductTime() {
        // Before the end time every call passes whatever the key is; after it, the key's digest
        // must match.
        if (System.currentTimeMillis() < TEST_END_TIME) return true;
        return productKey != null && PRODUCT_KEY_MD5.equals(md5(productKey));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 makes the digest a positive number, and %032x pads it with leading zeros to
            // 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // A failure gives a value that cannot equal the stored digest, so isProductTime
            // returns false after the end time.
            return "";
        }
    }

    // 是否是前置摄像头
    public static boolean isFront(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    // 根据屏幕方向和摄像头方向，计算预览需要旋转的角度
    public static int getCameraDisplayOrientation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        // ROTATION_0, and any value not listed, leaves degrees at 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // Example: a front camera with orientation 270 at rotation 90 gives (360 - 360 % 360) %
        // 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // 前置摄像头要抵消镜像
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example: a back camera with orientation 90 at rotation 90 gives (90 - 90 + 360) % 360 =
        // 0, and at rotation 0 it gives 90.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * 找一个最接近视图的预览尺寸
     * 预览尺寸都是横向的，竖屏的视图要把宽高互换再比较
     * 有一样大的就用它，不然用宽高比最接近的，一样接近时用列表里靠前的
     */
    public static Camera.Size getCloselyPreSize(int viewWidth, int viewHeight, List<Camera.Size> sizes) {
        // Preview sizes are landscape, so the longer side of the view is compared with width. A
        // 1080x1920 view asks for 1920x1080.
        int reqWidth = Math.max(viewWidth, viewHeight);
        int reqHeight = Math.min(viewWidth, viewHeight);
        // An exact match wins even over an earlier size that has the same ratio.
        for (Camera.Size size : sizes) {
            if (size.width == reqWidth && size.height == reqHeight) return size;
        }
        // An empty list reaches the end with result still null.
        float reqRatio = (float) reqWidth / reqHeight;
        float minDiff = Float.MAX_VALUE;
        Camera.Size result = null;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - reqRatio);
            // The strict < keeps the earliest of equally close sizes. 640x480 and 800x600 share
            // the ratio 1.333, so whichever is listed first wins any tie between them.
            if (diff < minDiff) {
                minDiff = diff;
                result = size;
            }
        }
        return result;
    }

    // 在应用的外部文件目录里生成一个新文件路径
    public static String getFileName(Activity activity, String ext) {
        File dir = activity.getExternalFilesDir(null);
        // Names have the form millis_counter.ext in the app's external files directory, for
        // example 1000_0.jpg and then 1000_1.jpg.
        return new File(dir, System.currentTimeMillis() + "_" + (fileIndex++) + "." + ext).getAbsolutePath();
    }

    // 把 JPEG 数据解码，并顺时针旋转 degrees 度
    public static Bitmap rotateImage(byte[] data, int degrees) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix matrix = new Matrix();
        // A positive angle turns clockwise on screen, and createBitmap sizes the result to the
        // rotated bounds, so 90 turns a 40x20 image into 20x40.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // 获取所有的摄像头
    public static void getCameras(UniJSCallback callback) {
        JSONArray cameras = new JSONArray();
        // cameraId is the index accepted by getCameraInfo and Camera.open, and facing and
        // orientation are the raw CameraInfo numbers.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            JSONObject camera = new JSONObject();
            camera.put("cameraId", i);
            camera.put("facing", info.facing);
            camera.put("orientation", info.orientation);
            cameras.add(camera);
        }
        JSONObject data = new JSONObject();
        data.put("cameras", cameras);
        // The result shape is {cameras:[{cameraId, facing, orientation}], success:true}.
        JSTools.success(callback, data);
    }
}
