/*
 * Builds a polygon from successive touch points, closes it on request, and draws it as a dashed
 * white outline with a label showing an estimated enclosed area. handleTouch starts the Path and
 * records points, and close joins the last point back to the first. draw recomputes the area on
 * every pass by sampling the canvas on a 10-pixel grid against a Region made from the path. The
 * showFill flag is shared state: hitTest sets it from the label region, and drawAreaLabel and
 * isSelected read it.
 */
package com.mimero.wirelessusg3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.mimero.probe.DscorLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AreaMeasurement extends ImageLayer {

	/**
	 * An area measurement consists of a path and a multiplier for the number
	 * of pixels contained in the enclosed path.
	 */
	protected ArrayList<DscorLayout.Point> points;
	/**
	 * Null until the first touch. handleTouch, draw, computeArea and isComplete all treat null as
	 * no measurement started.
	 */
	protected Path path;
    protected boolean showFill;
    DscorLayout.Point firstPoint;

	protected AnchorMarker startHandle;

    private boolean closed;

    public AreaMeasurement()
    {
        this.points = new ArrayList<DscorLayout.Point>();
        this.startHandle = null;
        this.showFill = false;
        this.closed = false;
    }

    /**
     * Counts grid points, every 10 pixels across the whole canvas, that fall inside the path. Each
     * sample stands for 10×10 pixels, so the count is multiplied by 100, then by the view
     * parameter twice, then divided by 100. For example, 50 inside samples with a parameter of 0.1
     * give 50×100×0.1×0.1/100 = 0.5. Parts of the path beyond the canvas are never sampled, and an
     * empty result returns 0.
     */
    protected float computeArea(Path path, Canvas canvas)
    {
        float area = 0.0f;
        if (null == path) {
            return area;
        }
        double scale = DscorLayout.getParameter("GENERAL_VIEW_DSCOR").doubleValue();
        RectF bound = new RectF();
        path.computeBounds(bound, true);
        Region r = new Region();
        // The clip Region is the path's bounds truncated to integers, so r holds only the path's
        // interior within those bounds.
        r.setPath(path, new Region((int)bound.left, (int)bound.top, (int)bound.right, (int)bound.bottom));
        double c = 0.0;
        int unit = 10;
        int widthAmount = canvas.getWidth()/unit;
        int heightAmount = canvas.getHeight()/unit;
        for (int hIndex = 0; hIndex < heightAmount; ++hIndex) {
            for (int wIndex = 0; wIndex < widthAmount; ++wIndex) {
                if (r.contains(wIndex*unit, hIndex*unit)) {
                    ++c;
                }
            }
        }
        if (c == 0.0) {
            return area;
        }
        c*=unit*unit;
        c*=scale;
        c*=scale;
        c/=100;
        return (float)c;
    }// End of computeArea

	@Override
	public Overlay hitTest(DscorLayout.Point p){
		// A hit on the label region turns the fill on and any miss turns it off, so only the
		// latest hitTest decides whether the fill is drawn.
		if(super.checkRegionHit(p)){
			this.showFill = true;
			return this;
		}else {
			this.showFill = false;
		}
		return null;
	}
	
	@Override
	public void setImages(Bitmap markerImage, Bitmap highlightImage){
		super.setImages(markerImage, highlightImage);
	}
	
	@Override
	public void draw(Canvas canvas){
		Paint paint = new Paint();
		paint.setStrokeWidth(2f);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		
		float[] patternSrc = { 10, 10, 10, 10 };
		DashPathEffect patternEffect = new DashPathEffect(patternSrc, 1);
		paint.setPathEffect(patternEffect);
		
		if(path != null){
			canvas.drawPath(path, paint);
			this.drawAreaLabel(canvas);
		}
	}
	
	@Override
	public void setRegion(HitRegion r){
		super.setRegion(r);
	}
	
	@Override
	public HitRegion getRegion(){
		return super.getRegion();
	}
	@Override
	public void setScale(float s){
		super.setScale(s);
	}
	
	/**
	 * Fill, icon and text are placed relative to region, which must be set before drawing. The
	 * icon is rescaled to 40×40 pixels on each call. The area text sits 50 pixels right of and 40
	 * below the region's corner, at size 36 when highlighted and 40 otherwise.
	 */
	protected void drawAreaLabel(Canvas canvas)
	{
		if(this.showFill)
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
		float area = this.computeArea(path, canvas);
        DecimalFormat df = new DecimalFormat("##0.00");
        String areaLabel = df.format(area);

        StringBuilder context = new StringBuilder();

        context = context.append(MyApplication.getAppContext().getString(R.string.human_area1))
                .append(": ")
                .append(areaLabel)
                .append("cm")
                .append("\u00b2");

        canvas.drawText(context.toString(), this.region.left + 50,
                this.region.top + 40, paint);
	}// End of drawAreaLabel

    @Override
    public void handleTouch(DscorLayout.Point point)
    {
        // The first touch starts the path, clears any old points and creates the start anchor
        // marker. Each later touch adds a straight segment and appends the point.
        if (path == null) {
            points.clear();
            path = new Path();
            path.moveTo(point.x, point.y);
            // close draws back to firstPoint, the start.
            firstPoint = point;
            startHandle = new AnchorMarker(point.x, point.y, this.layerId);
            startHandle.markerImage = this.image;
            startHandle.highlightImage = this.highlightImage;
            points.add(point);
        } else {
            path.lineTo(point.x, point.y);
            points.add(point);
        }
    }// End of handleTouch
	
	@Override
	public void clear() {
		this.showFill = false;
	}// End of clear
	
	@Override
	public boolean isComplete(){
		// Counts as complete only after close has been called.
		return (path != null) && (this.closed);
	}
	
	@Override
	public boolean isSelected(){
		return this.showFill;
	}

	@Override
	public boolean isHighlighted() {
		return true;
	}

    public boolean isClosed()
    {
        return this.closed;
    }

    /**
     * Requires at least one touch first, because path and firstPoint are null until then.
     */
    public void close()
    {
        // The explicit line back to the first point is added before path.close, and closed is set
        // here so that isComplete turns true.
        path.lineTo(firstPoint.x, firstPoint.y);;
        this.closed = true;
        path.close();
    }// End of close

    /**
     * Returns the same list object this measurement keeps, so caller changes affect it;
     * handleTouch clears it whenever it starts a new path.
     */
    public ArrayList<DscorLayout.Point> getPoints()
    {
        return points;
    }
}
