/*
 * Draws green overlay lines for a PW frame in the coordinate space of the PW_VIEW_DSCOR layout.
 * Each line starts as points in (column, row) form built from frame.data. The layout's transform
 * maps them to view coordinates with an angle, and in two cases rotatePoint then turns them
 * further around a transformed anchor. The result is a steered line along column startDepth with a
 * gap between windowStart and windowEnd, short bars across both window ends and, when angle is
 * nonzero, a tilted segment through the window middle.
 */
package com.mimero.wirelessusg3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.probe.AudioFrame;
import com.mimero.probe.DscorLayout;

public class USPWLineView
    extends View {

    public USPWLineView(Context context) {
        super(context);
    }

    public USPWLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rotate a point around another point at the given angle.
     */
    private DscorLayout.Point rotatePoint(DscorLayout.Point p, float angle, DscorLayout.Point base) {
        DscorLayout.Point rp = new DscorLayout.Point();

        // Working relative to base makes base the pivot; base is added back after the rotation.
        float x = p.x - base.x;
        float y = p.y - base.y;

        // The angle is given in degrees and converted to radians here.
        float theta = (float) (angle / 180 * Math.PI);
        // This is the usual 2D rotation. Because canvas y points down, a positive angle turns the
        // point clockwise on screen: p (10, 0) around (0, 0) at 90 degrees lands at about (0, 10).
        rp.x = (float) (x * Math.cos(theta) - y * Math.sin(theta));
        rp.y = (float) (x * Math.sin(theta) + y * Math.cos(theta));

        rp.x = rp.x + base.x;
        rp.y = rp.y + base.y;

        return rp;
    }

    protected AudioFrame frame = null;

    public void setFrame(AudioFrame f, boolean reset) {
        frame = f;
        // Without reset the new frame is only stored, and it appears at the next redraw requested
        // elsewhere.
        if (reset) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (frame != null) {

            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF00FF00);
            // drawLine uses the stroke width whatever the paint style, so every line here is 3
            // pixels wide.
            p.setStrokeWidth(3);

            DscorLayout dscor = DscorLayout.getInstance("PW_VIEW_DSCOR");

            int column = frame.data.startDepth;
            int baseline = frame.data.baseline;
            int rotationAngle = frame.data.steer;
            int top = frame.data.windowStart;
            int bottom = frame.data.windowEnd;

            DscorLayout.Point t0 = new DscorLayout.Point(column, 0);
            DscorLayout.Point t1 = new DscorLayout.Point(column, baseline);
            DscorLayout.Point t2 = new DscorLayout.Point(column, top);
            DscorLayout.Point t3 = new DscorLayout.Point(column, bottom);

            // Line 1: column

            DscorLayout.Point dt0 = dscor.transform(t0, rotationAngle);
            DscorLayout.Point dt1 = dscor.transform(t1, rotationAngle);
            DscorLayout.Point dt2 = dscor.transform(t2, rotationAngle);
            DscorLayout.Point dt3 = dscor.transform(t3, rotationAngle);

            // These run from row 0 to windowStart and from windowEnd to baseline. Nothing is drawn
            // between the two window ends, so the window stays open.
            canvas.drawLine(dt0.x, dt0.y, dt2.x, dt2.y, p);
            canvas.drawLine(dt3.x, dt3.y, dt1.x, dt1.y, p);

            // Line 2

            DscorLayout.Point n = new DscorLayout.Point(column - 4, top);
            // The bars reach 4 columns either side of the line. They are transformed without
            // steering, then rotatePoint turns them by the steer angle around dt0, the transformed
            // row-0 point.
            DscorLayout.Point s = new DscorLayout.Point(column + 4, top);
            DscorLayout.Point u = new DscorLayout.Point(column - 4, bottom);
            DscorLayout.Point t = new DscorLayout.Point(column + 4, bottom);

            DscorLayout.Point nn = dscor.transform(n, 0);
            DscorLayout.Point ss = dscor.transform(s, 0);
            DscorLayout.Point uu = dscor.transform(u, 0);
            DscorLayout.Point tt = dscor.transform(t, 0);

            DscorLayout.Point dn = rotatePoint(nn, rotationAngle, dt0);
            DscorLayout.Point ds = rotatePoint(ss, rotationAngle, dt0);
            DscorLayout.Point du = rotatePoint(uu, rotationAngle, dt0);
            DscorLayout.Point dt = rotatePoint(tt, rotationAngle, dt0);

            canvas.drawLine(dn.x, dn.y, ds.x, ds.y, p);
            canvas.drawLine(du.x, du.y, dt.x, dt.y, p);

            // Line 3

            int tiltAngle = frame.data.angle;
            if (tiltAngle != 0) {

                int tiltLength = 32;

                // The segment reaches 32 rows each way from the window centre: for windowStart 100
                // and windowEnd 200 the centre is row 150 and the ends are rows 118 and 182. After
                // steering, both ends are rotated by the tilt angle around the transformed centre,
                // so the centre does not move.
                DscorLayout.Point m = new DscorLayout.Point(column, (top + bottom) / 2f);
                DscorLayout.Point m0 = new DscorLayout.Point(m.x, m.y - tiltLength);
                DscorLayout.Point m1 = new DscorLayout.Point(m.x,  m.y + tiltLength);

                DscorLayout.Point dm = dscor.transform(m, rotationAngle);
                DscorLayout.Point dm0 = dscor.transform(m0, rotationAngle);
                DscorLayout.Point dm1 = dscor.transform(m1, rotationAngle);

                DscorLayout.Point m0r = rotatePoint(dm0, tiltAngle, dm);
                DscorLayout.Point m1r = rotatePoint(dm1, tiltAngle, dm);

                canvas.drawLine(m0r.x, m0r.y, m1r.x, m1r.y, p);
            }

        }
    }
}
