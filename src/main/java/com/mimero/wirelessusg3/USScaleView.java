/*
 * Draws a vertical ruler: a line down the left edge, horizontal ticks that alternate between full
 * width and 60% width, and one triangular marker in the set colour for each value. A value v is
 * drawn at y = v / scale. setScale, setScaleFactor, setValues and setRevert only store state, and
 * onDraw reads it on the next redraw.
 */
package com.mimero.wirelessusg3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class USScaleView
    extends View {
    public USScaleView(Context context) {
        super(context);
    }

    public USScaleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USScaleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Values are divided by scale to get pixels, so the default of 0.2 means 5 pixels per unit.
     */
    public double scale = 0.2;

    public void setScaleFactor(float f, boolean refresh) {
        scale = f;
        if (refresh) {
            invalidate();
        }
    }

    protected float[] values;
    protected int color;

    public void setValues(float[] values, int color) {
        setValuesRedraw(values, color, true);
    }

    public void setValuesRedraw(float[] values, int color, boolean redraw) {
        this.values = values;
        this.color = color;
        if (redraw) {
            invalidate();
        }
    }

    Boolean revert = false;
    @Override
    protected void onDraw(Canvas canvas) {

        // setRevert does not request a redraw, so a changed flip only shows on the next draw.
        if (revert) {

            //
            // Flip the canvas upside down.
            //

            canvas.scale(1, -1, getWidth()/2, getHeight()/2);
        }

        float width = getWidth();
        float height = getHeight();

        Paint p = new Paint();
        p.setColor(0xFFFFFFFF);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(5);

        canvas.drawLine(0, 0, 0, height, p);

        // This reduces to 5 / scale pixels, which is one tick per 5 units. At 0.2 that is 25,
        // putting ticks at y = 1, 26, 51 and so on, alternating long and short and starting with a
        // long one.
        float interval = (float) (height / (height * scale) * 5);
        boolean doubleLine = true;
        for (float y = 1; y <= height; y += interval) {
            if (doubleLine) {
                canvas.drawLine(0, y, width, y, p);
            } else {
                canvas.drawLine(0, y, width * 0.6f, y, p);
            }
            doubleLine = !doubleLine;
        }

        p.setColor(color);
        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                Path m = new Path();
                // Each marker is a triangle with its tip on the left edge at the value's y and its
                // base 20 pixels in, 30 pixels tall. At scale 0.2 a value of 10 puts the tip at y
                // = 50.
                m.moveTo(0, (float) (values[i] / scale));
                m.lineTo(20, (float) (values[i] / scale - 15));
                m.lineTo(20, (float)(values[i] / scale + 15));
                m.close();

                canvas.drawPath(m, p);
            }
        }
    }

    public void setRevert(Boolean bool){
        this.revert = bool;
    }

    public void setScale(float scale){
        setScaleFactor(scale, true);
    }
}
