/*
 * Draws a B-mode frame with a dashed vertical line at the selected scan line and a draggable icon
 * on it, and sends the chosen line to the probe controller. loadScan keeps the latest frame and,
 * on the first frame, reads the controller's current line and places the marker at half the sample
 * depth. The touch listener from initTouch maps finger positions to image coordinates through the
 * "BM_VIEW_DSCOR" layout, clamps them to the frame and moves lineX and markerPoint; onDraw turns
 * them back into screen coordinates. These three paths share lineX, markerPoint and dataFrame.
 */
package com.mimero.wirelessusg3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mimero.probe.BModeFrame;
import com.mimero.probe.Device;
import com.mimero.probe.DscorLayout;
import com.mimero.probe.DscorLayout.Point;
import com.mimero.probe.ProbeManager;
import com.mimero.probe.ScanFrame2;

/**
 * The BM image view, with a draggable scan line marker.
 */
public class USBMImageView extends USImageView {
    /**
     * Latest frame, cast to BModeFrame in loadScan; its line and sample counts bound the marker
     * during a drag.
     */
    protected BModeFrame dataFrame;
    /**
     * Scan line index in image coordinates; -1 means it has not been read from the controller yet,
     * and loadScan keeps trying while it stays negative.
     */
    protected int lineX = -1;
    /**
     * Marker centre in screen coordinates, already passed through the layout; null until the first
     * frame places it.
     */
    protected Point markerPoint;

    public USBMImageView(Context context) {
        super(context);
    }

    public USBMImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USBMImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets a touch listener: dragging the marker moves the scan line to the touched position.
     */
    public void initTouch() {
        setOnTouchListener(new OnTouchListener() {
            // Whether the current gesture began on the marker; each call to initTouch creates a
            // new listener with this reset to false.
            boolean pressed = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                // With mirrorY the touch y is flipped before it is compared with markerPoint or
                // converted.
                if (mirrorY) {
                    y = getHeight() - y;
                }
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // A press starts only within 30 px of the marker on each axis, a 60 px box
                        // matching the drawn icon, and never before the first frame places it.
                        if (markerPoint == null || x < markerPoint.x - 30 || x > markerPoint.x + 30 ||
                                y < markerPoint.y - 30 || y > markerPoint.y + 30) {
                            pressed = false;
                        } else {
                            pressed = true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pressed)
                        {
                            Point sp = new Point(x,y);
                            DscorLayout pl = DscorLayout.getInstance("BM_VIEW_DSCOR");
                            Point p = pl.toImagePoint(sp);
                            p.x = (int)(p.x + 0.5f);
                            if (p.x < 0) {
                                p.x = 0;
                            }
                            else {
                                if (p.x > dataFrame.header.settings.lineCount - 1) {
                                    p.x = dataFrame.header.settings.lineCount - 1;
                                }
                            }
                            // y is kept 10 samples inside each end of the depth range; with 512
                            // samples it stays between 10 and 502.
                            if (p.y < 10)
                                p.y = 10;
                            else
                            if (p.y > dataFrame.header.settings.sampleCount - 10)
                                p.y = dataFrame.header.settings.sampleCount - 10;
                            Point dp = pl.transform(p);
                            int dataX = (int)p.x;
                            // The controller is told only when the whole line index changes, not
                            // on every move event.
                            if (dataX != lineX)
                            {
                                lineX = dataX;
                                Device controller = ProbeManager.getInstance(null).getController();
                                if (controller != null)
                                    controller.setPosition(dataX);
                            }
                            markerPoint = dp;
                            invalidate();
                        }
                        break;
                }
                // Returning false leaves each event to the view's own touch handling.
                return false;
            }
        });
    }

    @Override
    public void setBitmap(Bitmap bm, float scale, boolean mirrorX, boolean mirrorY)
    {
        super.setBitmap(bm, scale, mirrorX, mirrorY);
    }
    @Override
    public void loadScan(ScanFrame2 frame, int view, boolean mirrorX, boolean mirrorY)
    {
        dataFrame = (BModeFrame)frame;
        // Only the first frame, or any frame while no controller has been found, sets the line;
        // later frames keep the dragged choice.
        if (lineX < 0)
        {
            Device controller = ProbeManager.getInstance(null).getController();
            if (controller != null)
                lineX = controller.getPosition();

            Point sp = new Point(lineX, frame.header.settings.sampleCount/2);

            DscorLayout pl = DscorLayout.getInstance("BM_VIEW_DSCOR");
            // setFrame is called here before transform; onDraw and the touch handler reuse this
            // same layout instance without setting it again.
            pl.setFrame(frame);
            markerPoint = pl.transform(sp);
        }
        super.loadScan(frame, view, mirrorX, mirrorY);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Nothing is drawn over the image until a frame has been loaded.
        if(dataFrame == null){
            return;
        }

        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.YELLOW);
        // Dashes of 10 px on and 10 px off, starting 1 px into the pattern.
        PathEffect effect = new DashPathEffect(new float[]{10, 10, 10, 10}, 1);
        linePaint.setPathEffect(effect);
        linePaint.setStrokeWidth(2);

        DscorLayout pl = DscorLayout.getInstance("BM_VIEW_DSCOR");

        // The line runs from depth 0 to sampleCount at the chosen line, converted to screen points
        // by the same layout as the marker.
        Point sp = new Point(lineX, 0);
        Point ep = new Point(lineX, dataFrame.header.settings.sampleCount);

        sp = pl.transform(sp);
        ep = pl.transform(ep);
        canvas.drawLine(sp.x , sp.y, ep.x , ep.y, linePaint);

        //通过Bitmap来加载图片资源
        Bitmap bt1 = BitmapFactory.decodeResource(this.getResources(), R.mipmap.cha);
        float iconWidth = bt1.getWidth();
        float iconHeight = bt1.getHeight();
        //设置Matrix，记得导包是android.graphics.Matrix

        Matrix matrix = new Matrix();  //Matrix可以设置图片大小变换
        // The icon is scaled to 60 by 60 px whatever its resource size, then drawn centred on
        // markerPoint by subtracting half of 60, matching the 30 px hit box in the touch handler.
        matrix.setScale(60/iconWidth, 60/iconHeight); //设置缩放系数

        Bitmap btBitmap = Bitmap.createBitmap(bt1, 0, 0, (int) iconWidth,(int) iconHeight, matrix, true);
        canvas.drawBitmap(btBitmap, markerPoint.x-60/2, markerPoint.y- 60/2, null);

    }

    @Override
    protected void  setGreenPoint(Point p)
    {

        super.setGreenPoint(p);
    }

}
