/*
 * Lets the user place three anchor markers on an image, one per touch, and shows the angle at the
 * first marker between dashed lines to the second and third. handleTouch fills pointA, pointB and
 * pointC in that order. After that, hitTest decides which marker a later touch grabs, and
 * getMarker hands that marker out. draw paints the markers, the two rays from A and a label whose
 * number computeAngle derives from the current anchors, so the angle follows the markers on every
 * redraw. clear drops the grab and selection but keeps the points.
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

public class AngleMeasure extends ImageLayer {
    protected ImageLayer.AnchorMarker pointA = null;
    protected ImageLayer.AnchorMarker pointB = null;
    protected ImageLayer.AnchorMarker pointC = null;
    /**
     * The marker grabbed by the most recent hitTest, or null; draw highlights only this one and
     * getMarker returns it.
     */
    protected ImageLayer.AnchorMarker activeHandle = null;

    /*
     * Check each anchor point, and if none is hit, check if we're
     * inside region. Returns this on any hit, else null.
     */
    @Override
    public Overlay hitTest(Point touchPoint) {
        Overlay ret = this;
        // Markers are tried newest first, C then B then A, so where markers overlap the later
        // placed one wins. Each check overwrites activeHandle with matchHit's result, so a miss on
        // all three leaves it null.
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
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // Dash pattern of 10 pixels on and 10 off, shared by both rays.
        DashPathEffect dashPath = new DashPathEffect(new float[]{10, 10, 10, 10}, 1);
        paint.setPathEffect(dashPath);  //虚线

        // Markers are drawn before the rays, so the dashed lines lie on top of the marker images.
        if (pointA != null)
            pointA.draw(canvas, pointA == activeHandle);

        if (pointB != null)
            pointB.draw(canvas, pointB == activeHandle);

        if (pointC != null)
            pointC.draw(canvas, pointC == activeHandle);
        //dashed lines from A to B and from A to C
        if( pointA != null && pointB != null){
            Path path = new Path();
            path.moveTo(pointA.anchorX, pointA.anchorY);
            path.lineTo(pointB.anchorX, pointB.anchorY);
            canvas.drawPath(path, paint);
        }
        if (pointA != null && pointC != null) {
            Path path = new Path();
            path.moveTo(pointA.anchorX, pointA.anchorY);
            path.lineTo(pointC.anchorX, pointC.anchorY);
            canvas.drawPath(path, paint);
        }
        drawAngleLabel(canvas);
    }

    @Override
    public void setRegion(HitRegion inRegion) {
        super.setRegion(inRegion);
    }

    @Override
    public void setScale(float inScale) {
        super.setScale(inScale);
    }

    /**
     * Draws the label box at region: a translucent dark fill while selected, the marker image
     * shrunk to a 40 by 40 icon at the top-left corner, and the angle text beside it. It reads
     * image without a null check, so image must be set before the first draw.
     */
    protected void drawAngleLabel(Canvas canvas) {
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
        float textsize = 40;
        // These factors map each image side to 40 pixels; an 80 by 120 image gets 0.5 and about
        // 0.333.
        float scaleWidth = textsize/ imageWidth;
        float scaleHeight = textsize / imageHeight;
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
        float value = computeAngle();
        DecimalFormat df = new DecimalFormat("##0.0");
        // One decimal place, so 45.678 becomes "45.7". The text starts 50 pixels from the region's
        // left edge, clearing the 40-pixel icon, with its baseline at the icon's bottom.
        String value_s = df.format(value);
        canvas.drawText(MyApplication.getAppContext().getString(R.string.human_angle)+": "
                +value_s+"°",region.left+50, region.top+40,paint);
    }

    @Override
    public void handleTouch(Point touchPoint) {
        // Each touch fills the first empty slot: A, then B, then C. Once all three exist, further
        // touches change nothing here. activeHandle is reset so a freshly placed marker is not
        // drawn as grabbed.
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
        } else if (pointC == null) {
            pointC = new ImageLayer.AnchorMarker(touchPoint.x, touchPoint.y, this.layerId);
            pointC.markerImage = image;
            pointC.highlightImage = highlightImage;
            activeHandle = null;
        }
    }

    @Override
    public void clear() {
        // Only the grab and the selection are dropped; the three points stay, so the angle is
        // still drawn.
        activeHandle = null;
        selected = false;
    }

    @Override
    public ImageLayer.AnchorMarker getMarker() {
        return activeHandle;
    }

    @Override
    public int getType() {
        return super.getType();
    }

    @Override
    public boolean isComplete() {
        // True once three touches have placed A, B and C.
        return (pointA != null && pointB != null && pointC != null);
    }

    @Override
    public boolean isHighlighted() {
        return super.isHighlighted();
    }

    protected Float computeAngle() {
        Float value = 0f;
        // Until all three markers exist, the angle is reported as 0.
        if (pointA == null | pointB == null | pointC == null) {
            value = 0f;
        } else {
            float BC = (float) Math.sqrt(Math.pow((pointB.anchorX - pointC.anchorX), 2)
                    + Math.pow((pointB.anchorY - pointC.anchorY), 2));
            float AB = (float) Math.sqrt(Math.pow((pointA.anchorX - pointB.anchorX), 2)
                    + Math.pow((pointA.anchorY - pointB.anchorY), 2));
            float AC = (float) Math.sqrt(Math.pow((pointA.anchorX - pointC.anchorX), 2)
                    + Math.pow((pointA.anchorY - pointC.anchorY), 2));
            // Law of cosines for the angle at A, opposite side BC. Example:
            // A(0,0), B(10,0), C(0,10) gives AB=AC=10, BC=√200, cos 0, so 90°. acos keeps the
            // result within 0–180°, so the turn direction is not reported. The cosine is clamped
            // to ±1 against rounding on collinear points; if B or C sits on A, AB·AC is zero and
            // the angle shows as 0.
            float cosA = (float) ((Math.pow(AB, 2) + Math.pow(AC, 2) - Math.pow(BC, 2))
                    / (2 * AB * AC));
            cosA = Float.isNaN(cosA) ? 1f : Math.max(-1f, Math.min(1f, cosA));
            value = (float) (Math.acos(cosA) * 180 / Math.PI);
        }
        return value;
    }
}
