package com.mimero.wirelessusg3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.mimero.probe.DscorLayout.Point;

/**
 * Shows the rendered colour or power image over the B image and outlines its region box: a
 * rectangle for linear probes, or a sector part bounded by two arcs round the origin for convex
 * ones. The outline is dashed while the box is being sized.
 */
public class USColorView
    extends USImageView {

    protected Point leftTop, rightTop, leftBottom, rightBottom;
    protected Point origin;
    protected boolean sector = false;
    protected boolean useCenter = false;
    protected boolean sizeState = false;

    public USColorView(Context context) {
        super(context);
    }

    public USColorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USColorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImage(Bitmap bmp, float scaleX, float scaleY) {
        bitmap = bmp;
        matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        invalidate();
    }

    public void setCorners(Point lt, Point rt, Point lb, Point rb) {
        leftTop = lt;
        rightTop = rt;
        leftBottom = lb;
        rightBottom = rb;
        sector = false;
        invalidate();
    }

    public void setOrigin(Point o) {
        origin = o;
    }

    /**
     * The arcs are centred on the origin set before; useCenter is passed to Canvas.drawArc.
     */
    public void setSectorCorners(Point lt, Point rt, Point lb, Point rb, boolean useCenter) {
        setCorners(lt, rt, lb, rb);
        this.useCenter = useCenter;
        sector = true;
    }

    public void setSizeState(boolean sizing) {
        sizeState = sizing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (leftTop == null) {
            return;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0xFFFFFFFF);
        if (sizeState) {
            paint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 1));
        }

        if (sector && origin != null) {
            // Side edges run along the outer scan lines; top and bottom edges are arcs whose
            // angles are measured from the origin, y down.
            canvas.drawLine(leftTop.x, leftTop.y, leftBottom.x, leftBottom.y, paint);
            canvas.drawLine(rightTop.x, rightTop.y, rightBottom.x, rightBottom.y, paint);
            drawArc(canvas, leftTop, rightTop, paint);
            drawArc(canvas, leftBottom, rightBottom, paint);
        } else {
            Path path = new Path();
            path.moveTo(leftTop.x, leftTop.y);
            path.lineTo(rightTop.x, rightTop.y);
            path.lineTo(rightBottom.x, rightBottom.y);
            path.lineTo(leftBottom.x, leftBottom.y);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    protected void drawArc(Canvas canvas, Point from, Point to, Paint paint) {
        float radius = (float) Math.hypot(from.x - origin.x, from.y - origin.y);
        float start = (float) Math.toDegrees(Math.atan2(from.y - origin.y, from.x - origin.x));
        float end = (float) Math.toDegrees(Math.atan2(to.y - origin.y, to.x - origin.x));
        RectF oval = new RectF(origin.x - radius, origin.y - radius, origin.x + radius, origin.y + radius);
        canvas.drawArc(oval, start, end - start, useCenter, paint);
    }
}
