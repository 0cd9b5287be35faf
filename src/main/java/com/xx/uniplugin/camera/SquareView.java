/*
 * Draws a stroked rectangle outline over the view's own bounds, yellow and 4 px wide by default.
 * Its size and position are set from outside through layout params and setX/setY.
 */
package com.xx.uniplugin.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 聚焦框：画一个和视图一样大的方框
 */
public class SquareView extends View {
    private final Paint paint = new Paint();

    public SquareView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(4);
    }

    public void setColor(int color) {
        paint.setColor(color);
        // invalidate redraws the outline with the new paint.
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the rectangle edge, so insetting by half its width keeps the
        // whole stroke inside the view. A width of 4 gives an inset of 2.
        float half = paint.getStrokeWidth() / 2;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
    }
}
