/*
 * Builds the TextureView transform that makes a camera preview fill the view without distortion,
 * and mirrors bitmaps left to right.
 */
package com.xx.uniplugin.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.TextureView;

public class MatrixTools {

    public static Matrix getShowMatrix(TextureView textureView, Camera.Size size) {
        return getShowMatrix(textureView, size.width, size.height);
    }

    /**
     * TextureView 会把预览拉伸到整个视图，这里按预览的宽高比放大一边，铺满视图、不变形，以中心裁掉多出的部分
     * 预览尺寸是横向的，竖屏的视图要把宽高互换
     */
    public static Matrix getShowMatrix(TextureView textureView, int previewWidth, int previewHeight) {
        float viewWidth = textureView.getWidth();
        float viewHeight = textureView.getHeight();
        // Example: a landscape view of 1920x1080 with a 640x480 preview gives previewRatio 1.333
        // against viewRatio 1.778, so scaleY = 1.333 and the top and bottom are cropped.
        float previewRatio = viewWidth < viewHeight ? (float) previewHeight / previewWidth : (float) previewWidth / previewHeight;
        float viewRatio = viewWidth / viewHeight;
        float scaleX = 1;
        float scaleY = 1;
        if (previewRatio > viewRatio) {
            scaleX = previewRatio / viewRatio; // 预览更宽，左右裁掉
        } else {
            scaleY = viewRatio / previewRatio; // 预览更高，上下裁掉
        }
        Matrix matrix = new Matrix();
        // Scaling about the view centre keeps the centre fixed, so equal amounts are cropped from
        // each side.
        matrix.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
        return matrix;
    }

    // 镜像：左右翻转图片
    public static Bitmap flipImageHorizontally(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        // A new bitmap is returned, and filter true smooths the sampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
