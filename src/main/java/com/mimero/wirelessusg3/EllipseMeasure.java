/*
 * Lets the user draw an ellipse on an image with three touches and labels its area and
 * circumference. Markers A and B are the ends of the major axis, and C fixes the semi-minor axis
 * by its distance from line AB. On each draw, buildEllipsePath computes the outline and the
 * minor-axis end point, and draw then moves C onto that point. computeArea and
 * computeCircumference read the pinned anchors, so the label comes from the same points as the
 * outline. hitTest and getMarker let a later touch grab one marker, as in the angle tool.
 */
package com.mimero.wirelessusg3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.mimero.probe.DscorLayout.Point;

import java.text.DecimalFormat;

public class EllipseMeasure extends ImageLayer {
    Point minorAxisEnd;

    protected ImageLayer.AnchorMarker pointA = null;
    protected ImageLayer.AnchorMarker pointB = null;
    protected ImageLayer.AnchorMarker pointC = null;
    protected ImageLayer.AnchorMarker activeHandle = null;
    protected float zoom = 0;

    //根据三个点画出椭圆，长轴为AB，短轴为C到AB之间的距离
    private Path buildEllipsePath(Point inPointA, Point inPointB, Point inPointC)
    {
        // Sampling step for the outline, π/100, which gives about 200 line segments around the
        // full turn.
        final double Step = Math.PI/100.0;
        Path ellipsePath=new Path();
        float a = (float) (Math.sqrt((inPointB.x - inPointA.x)*(inPointB.x - inPointA.x) +
                (inPointB.y - inPointA.y)*(inPointB.y - inPointA.y))) / (float)2.0;  //半长轴
        float diffM = inPointB.x - inPointA.x;
        // k0 is the tilt of AB. When A and B share an x but not a y, the division yields an
        // infinity and atan returns ±π/2, so the tilt still comes out vertical; only b needs the
        // separate branch below.
        float k0 = (float) Math.atan((inPointB.y - inPointA.y)/(diffM));

        float x0 = (inPointA.x + inPointB.x) / (float)2.0;
        float y0 = (inPointA.y + inPointB.y) / (float)2.0;
        float b,c;
        if(inPointB.x == inPointA.x){
            //竖直直线要特殊处理，否则斜率为无穷大，计算错误
            b = Math.abs(inPointC.x - inPointA.x);
        }
        else{
            float k = (inPointB.y - inPointA.y)/(inPointB.x - inPointA.x); //斜率
            // Distance from C to the line through A and B, written as y = kx + m with m = (Ay·Bx −
            // Ax·By)/(Bx − Ax). Example: A(0,0), B(10,0), C(5,3) gives k = 0, m = 0 and b = 3.
            b= (float) Math.abs((k*inPointC.x - inPointC.y +
                    (inPointA.y*inPointB.x - inPointA.x*inPointB.y)/(inPointB.x - inPointA.x))
                    /Math.sqrt(k*k+1));  //半短轴
        }
        double k1 = -Math.PI/2.0;  //角度
        // minorAxisEnd holds that end; draw() moves C onto it.
        minorAxisEnd=new Point();
        // This is the rotated ellipse's point at parameter −π/2, which works out, up to rounding,
        // to (x0 + b·sin k0, y0 − b·cos k0). For the example above, k0 = 0 and the end is (5, −3).
        // So C placed at (5,3) is moved across AB to (5,−3), keeping its distance b but not its
        // side.
        minorAxisEnd.x = (float) ((a*Math.cos(k1)*Math.cos(k0) -
                b*Math.sin(k1)*Math.sin(k0) + x0));
        minorAxisEnd.y = (float) ((a*Math.cos(k1)*Math.sin(k0) +
                b*Math.sin(k1)*Math.cos(k0) + y0));
        // When diffM is nonzero, this start point is the loop's t = 0 vertex. With B to the right
        // of A, k0 points from the centre toward B; otherwise it points toward A.
        if(diffM>0) {
            ellipsePath.moveTo(inPointB.x,inPointB.y);
        }else{
            ellipsePath.moveTo(inPointA.x,inPointA.y);
        }
        // Each vertex is the point (a·cos t, b·sin t) rotated by k0 and shifted to the centre;
        // close() joins the last vertex back to the first.
        for(float i=0;i<(2*Math.PI);i=(float)(i+Step)) {
            ellipsePath.lineTo((float) ((a*Math.cos(i)*Math.cos(k0) -
                            b*Math.sin(i)*Math.sin(k0) + x0)),
                    (float) ((a*Math.cos(i)*Math.sin(k0) +
                            b*Math.sin(i)*Math.cos(k0) + y0)));
        }
        ellipsePath.close();
        return ellipsePath;
    }

    /*
     * Check each anchor point, and if none is hit, check if we're
     * inside region. Returns this on any hit, else null.
     */
    @Override
    public Overlay hitTest(Point touchPoint) {
        // Markers are tried C, B, A, so the last placed wins on overlap, and each miss resets
        // activeHandle through matchHit's result.
        Overlay ret = this;
        if (pointC != null) {
            activeHandle = pointC.matchHit(touchPoint);
            if (activeHandle != null)
                return this;
        }

        if (pointB != null) {
            activeHandle = pointB.matchHit(touchPoint);
            if (activeHandle != null)
                return this;
        }
        if (pointA != null) {
            activeHandle = pointA.matchHit(touchPoint);
            if (activeHandle != null)
                return this;
        }

        // If pointA exists, its miss has already left activeHandle null, so a label hit selects the
        // layer without picking a marker.
        if (super.checkRegionHit(touchPoint)) {
            selected = true;
        } else {
            activeHandle = null;
            selected = false;
            ret = null;
        }

        return ret;
    }

    @Override
    public void setImages(Bitmap markerImage, Bitmap highlightImage) {
        super.setImages(markerImage, highlightImage);
        if (pointA != null) {
            pointA.markerImage = image;
            pointA.highlightImage = highlightImage;
        }
        if (pointB != null) {
            pointB.markerImage = image;
            pointB.highlightImage = highlightImage;
        }
        if (pointC != null) {
            pointC.markerImage = markerImage;
            pointC.highlightImage = highlightImage;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (pointA != null && pointB != null && pointC != null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(2);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            DashPathEffect dashPath = new DashPathEffect(new float[]{10, 10, 10, 10}, 1);
            paint.setPathEffect(dashPath);  //虚线
            Point inPointA = new Point(pointA.anchorX, pointA.anchorY);
            Point inPointB = new Point(pointB.anchorX, pointB.anchorY);
            Point inPointC = new Point(pointC.anchorX, pointC.anchorY);
            // This must run before C is pinned below, because buildEllipsePath is what sets
            // minorAxisEnd. C only exists after A and B, so minorAxisEnd is always set by then.
            Path path = buildEllipsePath(inPointA, inPointB, inPointC);
            canvas.drawPath(path, paint);
        }

        if (pointA != null)
            pointA.draw(canvas, pointA == activeHandle);
        if (pointB != null)
            pointB.draw(canvas, pointB == activeHandle);
        if (pointC != null) {
            // Pinning C here means a drag of C only changes the minor-axis length, its distance
            // from AB; the next draw snaps it back onto the axis end.
            pointC.anchorX = minorAxisEnd.x;
            pointC.anchorY = minorAxisEnd.y;
            pointC.draw(canvas, pointC == activeHandle);
        }
        drawAreaLabel(canvas);
    }

    /**
     * Draws the label box like the angle tool: a dark fill while selected, a 40 by 40 icon from
     * image, then the area on the first text line and the circumference 50 pixels below it, both
     * to two decimals.
     */
    protected void drawAreaLabel(Canvas canvas) {
        if (selected) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x70000000);
            canvas.drawRect(region.left, region.top,
                    region.left+region.width, region.top+region.height, paint);
        }
        //得到图像的宽度和高度
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = 40/ imageWidth;
        float scaleHeight = 40 / imageHeight;
        matrix.setScale(scaleWidth, scaleHeight);
        Bitmap resizeBmp = Bitmap.createBitmap(image, 0, 0,
                (int) imageWidth, (int) imageHeight, matrix, true);
        canvas.drawBitmap(resizeBmp, region.left, region.top, null);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        if (highlighted)
            paint.setTextSize(36);
        else
            paint.setTextSize(40);
        float value = computeArea();
        float acValue = computeCircumference();
        DecimalFormat df = new DecimalFormat("##0.00");
        String value_s = df.format(value);
        String acValue_s = df.format(acValue);
        canvas.drawText(MyApplication.getAppContext().getString(R.string.human_area1)+": "
                +value_s+"cm²",region.left+50, region.top+40,paint);
        canvas.drawText(MyApplication.getAppContext().getString(R.string.human_circumference)+": "
                +acValue_s+"mm",region.left+50, region.top+90,paint);
    }

    @Override
    public void handleTouch(Point touchPoint) {
        // C's first position only matters through its distance from AB, since draw moves it onto
        // the minor-axis end.
        if (pointA == null) {
            pointA = new ImageLayer.AnchorMarker(touchPoint.x, touchPoint.y, this.layerId);
            pointA.markerImage = image;
            pointA.highlightImage = highlightImage;
            activeHandle = null;
        } else if (pointB == null) {
            pointB = new ImageLayer.AnchorMarker(touchPoint.x, touchPoint.y, this.layerId);
            pointB.markerImage = image;
            pointB.highlightImage = highlightImage;
            activeHandle = null;
        }else if (pointC == null) {
            pointC = new ImageLayer.AnchorMarker(touchPoint.x, touchPoint.y, this.layerId);
            pointC.markerImage = image;
            pointC.highlightImage = highlightImage;
            activeHandle = null;
        }
    }

    @Override
    public void clear() {
        activeHandle = null;
        selected = false;
    }

    @Override
    public ImageLayer.AnchorMarker getMarker() {
        return activeHandle;
    }

    @Override
    public boolean isComplete() {
        return (pointA != null && pointB != null && pointC != null);
    }

    @Override
    public boolean isHighlighted() {
        // Reports false regardless of the highlighted field, though drawAreaLabel still reads that
        // field for its text size.
        return false;
    }

    protected float computeArea(){
        float value = 0;
        if (pointA != null && pointB != null && pointC != null) {
            float a = (pointA.anchorX + pointB.anchorX) / 2.0f; //椭圆中心点横坐标
            float b = (pointA.anchorY + pointB.anchorY) / 2.0f; //椭圆中心点纵坐标
            float c = (float) (Math.sqrt((pointA.anchorX - pointB.anchorX)
                    * (pointA.anchorX- pointB.anchorX) +
                    (pointA.anchorY - pointB.anchorY)*(pointA.anchorY - pointB.anchorY)))/2;
            // p is C's distance from the centre; with C pinned to the minor-axis end, it equals
            // the semi-minor axis. The area π·p·c is scaled twice by scale and divided by 100 for
            // the cm² label. Example: c = 50, p = 30 and scale = 0.2 give π·1500·0.04/100 ≈ 1.885,
            // shown as "1.88".
            float p = (float) Math.sqrt((pointC.anchorX - a)*(pointC.anchorX - a)
                    +(pointC.anchorY - b)*(pointC.anchorY - b));
            value = (float) (p*Math.PI*c*scale*scale/100);
        }
        return value;
    }

    protected float computeCircumference(){
        float acValue = 0;
        if (pointA != null && pointB != null && pointC != null) {
            float a = (pointA.anchorX + pointB.anchorX) / 2.0f; //椭圆中心点横坐标
            float b = (pointA.anchorY + pointB.anchorY) / 2.0f; //椭圆中心点纵坐标
            float max = (float) (Math.sqrt((pointA.anchorX - pointB.anchorX)
                    * (pointA.anchorX - pointB.anchorX) +
                    (pointA.anchorY - pointB.anchorY)
                            * (pointA.anchorY - pointB.anchorY))) / 2;
            float p = (float) Math.sqrt((pointC.anchorX - a)*(pointC.anchorX - a)
                    +(pointC.anchorY - b)*(pointC.anchorY - b));
            float min = p<max?p:max;
            // Estimate: 2π times the shorter semi-axis plus 4 times the difference of the two,
            // then scaled. It is exactly 2πr when p equals max. Example: max = 50, p = 30 and
            // scale = 0.2 give (188.50 + 80)·0.2 ≈ 53.70.
            acValue = (float) ((2 * Math.PI * min + Math.abs(max - p) * 4) * scale);
        }
        return acValue;
    }
}
