/*
 * Draws a PW frame's bitmap stretched over the view, leaving a 160 pixel strip on the right. In
 * that strip it adds a zero line and a symmetric velocity scale labelled cm/s. setFrame stores the
 * frame and derives velocityScale, the velocity that half the view height stands for, from the
 * frame's header and data. onDraw reads both values to place and label the ticks.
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

import com.mimero.probe.AudioFrame;
import com.mimero.probe.DopplerConfig;

public class USPWMotionView
    extends View {

    public USPWMotionView(Context context) {
        super(context);
    }

    public USPWMotionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWMotionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected AudioFrame frame = null;
    protected float velocityScale;

    public void setFrame(AudioFrame f, boolean reset) {
        frame = f;
        // f must be non-null and carry a DopplerConfig header, otherwise the dereference or the
        // cast throws. depthLevel must also be a valid index into prfs.
        DopplerConfig doppler = (DopplerConfig) frame.header;

        int depthIndex = frame.depthLevel;
        float prf = doppler.dopplerConfig.prfs[depthIndex];
        // With prf 4000, frequency 5 and angle 0 this gives 4000 * 154000 / (5e6 * 4 * 1) = 30.8.
        velocityScale = prf * 154000 / (doppler.dopplerConfig.frequency * 1000000f * 2 * 2 * (float) Math.cos((float) (frame.data.angle / 180f * Math.PI)));

        if (reset) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (frame != null) {

            int scaleWidth = 160;
            int bmodeWidth = getWidth() - scaleWidth;
            int height = getHeight();

            Bitmap bitmap = frame.data.getBitmap();
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();

            Matrix m = new Matrix();
            m.setScale((float) bmodeWidth / bw, (float) height / bh);
            canvas.drawBitmap(bitmap, m, null);

            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFFFFFFF);
            p.setStrokeWidth(2);
            p.setTextSize(30);

            canvas.drawLine(0, height / 2f, bmodeWidth + 40, height / 2f, p);
            canvas.drawText("cm/s", bmodeWidth + 50,height / 2f, p);

            // Half the height spans velocityScale, so zero sits at mid height and plus or minus
            // velocityScale falls on the top and bottom edges.
            float pixelsPerVelocity = (height / 2f) / velocityScale;

            float[] stops = new float[] { 10, 20, 50, 100, 200 };
            float[] subStops = new float[] { 5, 10, 10, 20, 50 };

            float stop = 10;
            float subStop = 5;

            // Without a fitting stop, the last one is kept with its minor step
            for (int i = 0; i < stops.length; ++i) {
                stop = stops[i];
                subStop = subStops[i];
                // The first stop that gives at most three major ticks per half is chosen. For
                // 30.8, a stop of 10 gives 3.08 and is passed over, while 20 gives 1.54 and is
                // taken with a minor step of 10.
                if (velocityScale / stop <= 3) {
                    break;
                }
            }

            float x = bmodeWidth + 30;
            float y = height / 2f;

            // For 30.8 this draws minor ticks at 10, 20 and 30 on each side. The next loop then
            // draws a single major tick labelled 20 above zero and -20 below it.
            for (int i = 1; i <= velocityScale / subStop; ++i) {

                float py = i * subStop * pixelsPerVelocity;
                canvas.drawLine(x - 5, y - py, x + 5, y - py, p);
                canvas.drawLine(x - 5, y + py, x + 5, y + py, p);
            }

            for (int i = 1; i <= velocityScale / stop; ++i) {

                float py = i * stop * pixelsPerVelocity;

                canvas.drawLine(x - 10, y - py, x + 10, y - py, p);
                canvas.drawText("" + (int) (i * stop), x + 30, y - py, p);
                canvas.drawLine(x - 10, y + py, x + 10, y + py, p);
                canvas.drawText("" + (-(int) (i * stop)), x + 30, y + py, p);
            }

        }
    }

}
