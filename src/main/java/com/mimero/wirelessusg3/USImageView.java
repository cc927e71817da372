/*
 * Renders a ScanFrame2 into a bitmap through one of three named DscorLayout instances and shows
 * it, scaled by the layout's pixel scale, with a green dot near the layout origin. loadScan drives
 * the whole path: it picks the layout, renders, passes the bitmap to setBitmap, stores the mirror
 * flags and then places the dot through setGreenPoint. onDraw flips the canvas before drawing
 * anything, so the image and the dot are mirrored together.
 */
package com.mimero.wirelessusg3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.probe.DscorLayout;
import com.mimero.probe.ScanFrame2;

public class USImageView
    extends View {

    /**
     * Null until the first setBitmap call; onDraw skips the image while it is null.
     */
    Bitmap bitmap;
    Matrix matrix;
    DscorLayout.Point greenPoint;

    public USImageView(Context context) {
        super(context);
    }

    public USImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void setBitmap(Bitmap bmp, float scale, boolean mirrorX, boolean mirrorY) {
         bitmap = bmp;

        matrix = new Matrix();
        matrix.setScale(scale, scale);

        invalidate();
    }

    boolean mirrorX = false;
    boolean mirrorY = false;

    public void loadScan(ScanFrame2 f, int view, boolean mirrorX, boolean mirrorY) {
        DscorLayout layout;
        // Only 0 and 1 pick their own layouts; every other value, negative ones included, falls
        // through to PW_VIEW_DSCOR.
        if (view == 0) {
            layout = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
        } else if (view == 1) {
            layout = DscorLayout.getInstance("BM_VIEW_DSCOR");
        } else {
            layout = DscorLayout.getInstance("PW_VIEW_DSCOR");
        }

        Bitmap b = layout.render(f);

        this.setBitmap(b, layout.getPixelScale(), mirrorX, mirrorY);
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;

        // The layout origin (0, 0), mapped to view coordinates, is the base position of the green
        // dot.
        DscorLayout.Point p = new DscorLayout.Point();
        p.x = 0;
        p.y = 0;
        setGreenPoint(layout.transform(p));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Both flips pivot on the view centre, so with both flags set the picture ends up rotated
        // 180 degrees.
        if (mirrorY) {

            //
            // Flip the canvas upside down.
            //

            canvas.scale(1, -1, getWidth()/2, getHeight()/2);
        }

        if (mirrorX) {

            //
            // Flip the canvas left-right.
            //

            canvas.scale(-1, 1, getWidth()/2, getHeight()/2);
        }

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF00FF00);

        if (greenPoint != null) {
            canvas.drawCircle(greenPoint.x, greenPoint.y, 13, p);
        }
    }

    /**
     * Keeps the given point and edits it in place: 70 to the left with a floor of 40, then 15
     * down. For example (100, 50) becomes (40, 65) and (200, 50) becomes (130, 65).
     */
    protected void setGreenPoint(DscorLayout.Point p) {
        greenPoint = p;
        greenPoint.x = greenPoint.x - 70;
        if (greenPoint.x < 40) {
            greenPoint.x = 40;
        }

        greenPoint.y = greenPoint.y + 15;
    }
}
