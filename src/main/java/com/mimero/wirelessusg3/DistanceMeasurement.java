/*
 * Places two anchor markers with the first two touches and draws a dashed line between them, plus
 * a label with the scaled straight-line distance. hitTest decides which marker is active or
 * whether the label region is selected. That state drives how draw highlights markers and fills
 * the label, and getMarker hands the active marker to callers. Touches after the second are
 * ignored, so the measurement is complete once both markers exist.
 */
package com.mimero.wirelessusg3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.mimero.probe.DscorLayout;

import java.text.DecimalFormat;

public class DistanceMeasurement extends ImageLayer {
	/**
	 * A distance measurement consists of a start and end marker
	 * with the length between displayed inside a static label.
	 */
	protected AnchorMarker startHandle = null;
	protected AnchorMarker endHandle = null;
	protected AnchorMarker activeHandle = null;
	
	/**
	 * The end marker is tried before the start, so where the two overlap the end marker wins. A
	 * marker hit leaves selected unchanged. A miss on both markers and on the label region clears
	 * both selected and activeHandle.
	 */
	@Override
	public Overlay hitTest(DscorLayout.Point p){
		
		if(endHandle != null){
			activeHandle = endHandle.matchHit(p);
			if(activeHandle != null){
				return this;
			}
		}
		
		if(startHandle != null){
			activeHandle = startHandle.matchHit(p);
			if(activeHandle != null){
				return this;
			}
		}
		
		if(super.checkRegionHit(p)){
			selected = true;
			return this;
		}else {
			selected = false;
			activeHandle = null;
		}
		
		selected = false;
		return null;
	}
	
	/**
	 * Only markerImage is pushed to markers that already exist; markers created later pick up both
	 * images in handleTouch.
	 */
	@Override
	public void setImages(Bitmap markerImage, Bitmap highlightImage){
		super.setImages(markerImage, highlightImage);
		if(startHandle != null){
			startHandle.markerImage = this.image;
		}
		if(endHandle != null){
			endHandle.markerImage = this.image;
		}
	}
	
	@Override
	public void draw(Canvas canvas){
		// The line needs both endpoints. Each marker is then drawn on its own, highlighted when it
		// is the one hitTest last matched, and the label is drawn even with no markers.
		if( ( startHandle != null ) && ( endHandle != null ) ){
			Paint paint = new Paint();
			paint.setStrokeWidth(2f);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			
			float[] patternSrc = { 5, 10, 5, 10 };
			DashPathEffect patternEffect = new DashPathEffect(patternSrc, 1);
			paint.setPathEffect(patternEffect);
			
			Path path = new Path();
			path.moveTo(startHandle.anchorX, startHandle.anchorY);
			path.lineTo(endHandle.anchorX, endHandle.anchorY);
			path.close();
			
			canvas.drawPath(path, paint);
		}
		
		if(startHandle != null){
			startHandle.draw(canvas, startHandle == activeHandle);
		}
		
		if(endHandle != null){
			endHandle.draw(canvas, endHandle == activeHandle);
		}
		
		drawLengthLabel(canvas);
	}
	
	/**
	 * Fill, icon and text are positioned from region. The icon is rescaled to 40×40 on each call,
	 * and the length text is placed 50 pixels right of and 40 below the region's corner.
	 */
	public void drawLengthLabel(Canvas canvas){
		if(this.selected)
        {
            Paint tmpPaint = new Paint();
            tmpPaint.setStyle(Paint.Style.FILL);
            tmpPaint.setColor(0x7000FF00);
            canvas.drawRect(this.region.left, this.region.top,
                    this.region.left + this.region.width,
                    this.region.top + this.region.height, tmpPaint);
        }
		float oW = image.getWidth();
        float oH = image.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(40 / oW, 40 / oH);
        Bitmap bm = Bitmap.createBitmap(image, 0, 0, (int)oW, (int)oH, matrix, true);
        canvas.drawBitmap(bm, this.region.left, this.region.top, null);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);

        if(highlighted){
            paint.setTextSize(36);
        }else {
            paint.setTextSize(40);
        }

        DecimalFormat df = new DecimalFormat("##0.00");

        StringBuilder context = new StringBuilder();

        context = context.append(MyApplication.getAppContext().getString(R.string.human_length))
                .append(": ")
                .append(df.format(computeLength()))
                .append("mm");

        canvas.drawText(context.toString(), this.region.left + 50,
                this.region.top + 40, paint);
	}
	
	/**
	 * The first touch sets the start marker and the second sets the end marker. Both take the
	 * current images and clear any active marker.
	 */
	@Override
	public void handleTouch(DscorLayout.Point p){
		if(startHandle == null){
			startHandle = new AnchorMarker(p.x, p.y, this.layerId);
			startHandle.markerImage = this.image;
			startHandle.highlightImage = this.highlightImage;
			activeHandle = null;
		}else if(endHandle == null){
			endHandle = new AnchorMarker(p.x, p.y, this.layerId);
			endHandle.markerImage = this.image;
			endHandle.highlightImage = this.highlightImage;
			activeHandle = null;
		}
	}
	@Override
	public void clear(){
		this.activeHandle = null;
		this.selected = false;
	}
	
	@Override
	public AnchorMarker getMarker(){
		return this.activeHandle;
	}

	@Override
	public boolean isComplete(){
		return (startHandle != null) && (endHandle != null);
		
	}

	@Override
	public boolean isHighlighted() {
		return false;
	}

	/**
	 * Euclidean distance between the two anchors times scale, and 0 until both exist. For example,
	 * anchors at (0,0) and (30,40) give 50 × scale.
	 */
	protected float computeLength() {
		 float length = 0.0f;
		 if(startHandle != null && endHandle != null)
		 {
			 float deltA = startHandle.anchorX - endHandle.anchorX;
			 float deltB = startHandle.anchorY - endHandle.anchorY;
			 length = (float)(Math.sqrt(deltA*deltA + deltB*deltB)) * this.scale;
		 }
		 return length;
	}// End of computeLength
}
