/*
 * Shows a session's timeline image stretched over the view and measures heart rate from two
 * draggable markers that are taken to span five beats. bindRateView installs the touch handler and
 * the TextView that updateRate writes to. Touches, accepted only while touchEnabled is set, create
 * or move markerA and markerB and call updateRate, which turns the markers' x positions into
 * timeline dates and a beats-per-minute value. onDraw draws the image, the two marker lines with
 * four dashed dividers between them, and the handle icons. setSession calls updateRate whenever
 * the session is non-null, and updateRate writes to rateText, so bindRateView has to be called
 * before setSession.
 */
package com.mimero.wirelessusg3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mimero.probe.BModeFrame;
import com.mimero.probe.DscorLayout;

import java.util.Date;

public class USMotionView
    extends View {

    public USMotionView(Context context) {
        super(context);
    }

    public USMotionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USMotionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The frame whose timeline supplies both the displayed image and the dates that updateRate
     * reads.
     */
    protected BModeFrame session;
    Bitmap bitmap;
    /**
     * Set by setSession. onDraw flips the canvas by it, and the touch handler mirrors y by it, so
     * marker coordinates are always stored in the unflipped space.
     */
    boolean flipped = false;
    Path[] guidePaths;

    /**
     * Ends the measurement so onDraw stops drawing markers; the rate text is left as it is.
     */
    public void reset() {
        measuring = false;
        invalidate();
    }

    public void setRange(float x1, float x2) {
        // Six paths split the span into five equal parts starting at x1. For x1 = 100 and x2 = 600
        // the interval is 100, so the lines sit at 100, 200 and so on up to 600. Each path takes
        // the view height at call time, which is 0 before layout.
        guidePaths = new Path[6];
        float interval = Math.abs(x1 - x2) / 5f;
        for (int i = 0; i < guidePaths.length; ++i) {
            guidePaths[i] = new Path();
            guidePaths[i].moveTo(x1 + i * interval, 0);
            guidePaths[i].lineTo(x1 + i * interval, getHeight());
            guidePaths[i].close();
        }
        invalidate();
    }

    protected DscorLayout.Point markerA;
    protected DscorLayout.Point markerB;
    protected boolean draggingA;
    protected boolean draggingB;
    /**
     * True from the first touch-down until reset or setSession clears it; while it is true,
     * updateRate and onDraw use both markers.
     */
    protected boolean measuring;
    protected Bitmap handleBitmap = null;

    protected TextView rateText = null;

    public void bindRateView(TextView tv) {
        rateText = tv;
        measuring = false;

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // All touch input is ignored until setTouchEnabled(true) is called; the flag
                // starts false.
                if (touchEnabled) {

                    float x = event.getX();
                    float y = event.getY();

                    // Clamping keeps every marker position inside the view's bounds, even when a
                    // drag leaves the view.
                    if(x > getWidth()) {
                        x = getWidth();
                    } else if(x < 0) {
                        x = 0;
                    }

                    if(y < 0) {
                        y = 0;
                    } else if(y > getHeight()) {
                        y = getHeight();
                    }

                    // With flip set the handles are drawn mirrored, so the touch is mirrored too.
                    if (flipped) {
                        y = getHeight() - y;
                    }

                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The first press starts a measurement with both markers on the touch
                            // point and B being dragged, so the user stretches the span out from
                            // A.
                            if (!measuring) {
                                measuring = true;     // Measuring will be from x to x

                                markerA = new DscorLayout.Point(x, y);     // Marker A is the one fixed now
                                markerB = new DscorLayout.Point(x, y);

                                draggingA = false;
                                draggingB = true;
                                invalidate();

                                if (tv != null) {
                                    tv.setText(getResources().getString(R.string.heart_beat));
                                }
                            } else {
                                draggingA = false;
                                draggingB = false;

                                // A hit is a 60 by 60 box centred on a marker, the same size as
                                // the handle drawn in onDraw. A is tested first, so it wins where
                                // the two boxes overlap.
                                if (markerA != null) {      // Find out which marker the user pressed on
                                    if (x >= (markerA.x - 30) && x <= (markerA.x + 30) &&
                                            y >= (markerA.y - 30) && y <= (markerA.y + 30)) {
                                        draggingA = true;
                                    } else if (x >= (markerB.x - 30) && x <= (markerB.x + 30) &&
                                            y >= (markerB.y - 30) && y <= (markerB.y + 30)) {
                                        draggingB = true;
                                    }
                                }
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            draggingA = false;
                            draggingB = false;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (draggingA) {
                                markerA.x = x;
                                markerA.y = y;
                                invalidate();
                                updateRate();
                            } else if (draggingB) {
                                markerB.x = x;
                                markerB.y = y;
                                invalidate();
                                updateRate();
                            }
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            draggingA = false;
                            draggingB = false;
                            break;

                        default:
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still sees it.
                return false;
            }
        });
    }

    public void setSession(BModeFrame m, boolean flip) {
        session = m;
        flipped = flip;
        if (session != null) {
            bitmap = session.timeline.getImage();
            measuring = false;
            draggingA = false;
            draggingB = false;
            invalidate();
            updateRate();
        }
    }

    protected boolean touchEnabled = false;

    public void setTouchEnabled(boolean b) {
        touchEnabled = b;
    }

    protected void updateRate() {

        if (!measuring || session == null || markerA == null || markerB == null) {
            rateText.setText(getResources().getString(R.string.heart_beat) + "- bpm");
        } else {
            int w = getWidth();

            // Marker x becomes a percentage of the width from 0 to 100, rounded to the nearest
            // whole number. With a width of 1000, x 123 gives 12 and x 456 gives 46. These
            // percentages are the indexes passed to dateAt; y plays no part.
            int xA = (int) (markerA.x / w * 100f + 0.5f);
            int xB = (int) (markerB.x / w * 100f + 0.5f);

            // The swap puts the smaller index in xA whichever marker lies further left.
            if (xA >= xB) {
                int temp = xA;
                xA = xB;
                xB = temp;
            }

            Date dateA = session.timeline.dateAt(xA);
            Date dateB = session.timeline.dateAt(xB);

            // Equal dates would make the span zero and the rate infinite, so they show "- bpm"
            // just as missing dates do.
            if (dateA != null && dateB != null && !dateA.equals(dateB)) {
                long milliseconds = dateB.getTime() - dateA.getTime();
                float minutes = milliseconds / 1000f / 60f;
                // The span is counted as five beats: 3000 ms is 0.05 minutes, which gives 5 / 0.05
                // = 100 bpm.
                int rate = (int) (5f / minutes + 0.5f); // 5 beats range

                rateText.setText(getResources().getString(R.string.heart_beat) + rate + "bpm");
            } else {
                rateText.setText(getResources().getString(R.string.heart_beat) + "- bpm");
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (flipped) {

            //
            // Flip the canvas upside down.
            //

            canvas.scale(1, -1, getWidth()/2, getHeight()/2);
        }

        if (bitmap != null) {

            // The image is stretched on each axis separately to fill the view; a 500 by 200 bitmap
            // in a 1000 by 400 view gets scale factors of 2 and 2.
            Matrix m = new Matrix();
            int height = getHeight();
            m.setScale((float) getWidth() / bitmap.getWidth(),
                    (float) height / bitmap.getHeight());

            canvas.drawBitmap(bitmap, m, null);

            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xFFFFFF00);
            // Dashes are 10 on and 10 off, with a phase of 1.
            p.setPathEffect(new DashPathEffect(new float[] { 10, 10, 10, 10}, 1));
            p.setStrokeWidth(2);

            // Markers are drawn only inside the bitmap check, so they stay hidden while there is
            // no image.
            if (measuring) {
                canvas.drawLine(markerA.x, 0, markerA.x, getHeight(), p);
                canvas.drawLine(markerB.x, 0, markerB.x, getHeight(), p);

                // The four inner lines divide A to B into the same five parts that updateRate
                // counts as five beats.
                float interval = (markerB.x - markerA.x) / 5f;
                for (int i = 1; i <= 4; ++i) {
                    canvas.drawLine(markerA.x + i * interval, 0, markerA.x + i * interval, getHeight(), p);
                }

                // The handle icon is decoded and scaled to 60 by 60 only once, then kept in
                // handleBitmap for later draws.
                if (handleBitmap == null) {
                    Bitmap bitmapTemp = BitmapFactory.decodeResource(getResources(),R.mipmap.cha);

                    int bw = bitmapTemp.getWidth();
                    int bh = bitmapTemp.getHeight();

                    Matrix m2 = new Matrix();
                    float scaleWidth = ((float) 60) / bw;
                    float scaleHeight = ((float) 60) / bh;
                    m2.setScale(scaleWidth, scaleHeight);
                    handleBitmap = Bitmap.createBitmap(bitmapTemp, 0, 0, bw, bh, m2, true);
                }

                if (handleBitmap != null && markerA != null  && markerB != null) {
                    // The offset of 30 centres each handle on its marker, matching the 60 by 60
                    // hit box in the touch handler.
                    canvas.drawBitmap(handleBitmap, markerA.x - 30,markerA.y - 30, null);
                    canvas.drawBitmap(handleBitmap, markerB.x - 30,markerB.y - 30, null);
                }
            }
        }
    }
}
