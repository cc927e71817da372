package com.mimero.wirelessusg3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.probe.DscorLayout;
import com.mimero.probe.DscorLayout.Point;
import com.mimero.probe.ScanFrame2;

/**
 * Biopsy guide over the general image: an in-plane needle line or an out-of-plane target circle.
 * The guide's values are in millimetres and shared by every instance, so GeneralView and
 * EnhanceViewer show the same guide. They are placed from the skin point of the centre scan line
 * through the general layout, and mirrored and flipped with the image.
 */
public class USBiopsyView
    extends View {

    public static class LineParams {
        // Millimetres right of the centre line where the needle meets the skin
        public float position = 0;
        // Degrees between the needle and the skin
        public int angle = 45;
    }

    public static class CircleParams {
        // Millimetres right of the centre line, and depth in millimetres
        public float positionX = 0;
        public float positionY = 20;
        public float radius = 5;
    }

    // 0 none, 1 in-plane line, 2 out-of-plane circle
    public static int biopsyType = 0;
    public static LineParams lineParams = new LineParams();
    public static CircleParams circleParams = new CircleParams();

    protected ScanFrame2 frame;
    protected boolean mirrored = false;
    protected boolean flipped = false;
    protected boolean enhanced = false;

    public USBiopsyView(Context context) {
        super(context);
    }

    public USBiopsyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USBiopsyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts with no guide and the default line and circle.
     */
    public static void init() {
        biopsyType = 0;
        lineParams = new LineParams();
        circleParams = new CircleParams();
    }

    public void update(ScanFrame2 f) {
        frame = f;
        invalidate();
    }

    public void setBiopsy(int type) {
        biopsyType = type;
        invalidate();
    }

    /**
     * Mirrors the guide left-right, as the image is mirrored.
     */
    public void setBiopsyR(boolean right) {
        mirrored = right;
        invalidate();
    }

    /**
     * Flips the guide upside down, as the image is flipped.
     */
    public void setRevert(boolean revert) {
        flipped = revert;
        invalidate();
    }

    /**
     * Shows the needle line solid and brighter while the needle is enhanced.
     */
    public void setBiopsyEnhance(boolean enhance) {
        enhanced = enhance;
        invalidate();
    }

    /**
     * Codes as GeneralView's buttons send them. Line: 0 and 1 turn it 1 degree flatter or
     * steeper, 2 and 3 move it 0.5 mm left or right. Circle: 0 and 1 move it 0.5 mm up or down, 5
     * and 4 left or right, 2 and 3 grow or shrink it by 0.5 mm.
     */
    public void move(int code) {
        if (biopsyType == 1) {
            switch (code) {
                case 0:
                    lineParams.angle -= 1;
                    break;
                case 1:
                    lineParams.angle += 1;
                    break;
                case 2:
                    lineParams.position -= 0.5f;
                    break;
                case 3:
                    lineParams.position += 0.5f;
                    break;
            }
        } else if (biopsyType == 2) {
            switch (code) {
                case 0:
                    circleParams.positionY -= 0.5f;
                    break;
                case 1:
                    circleParams.positionY += 0.5f;
                    break;
                case 2:
                    circleParams.radius += 0.5f;
                    break;
                case 3:
                    if (circleParams.radius > 0.5f)
                        circleParams.radius -= 0.5f;
                    break;
                case 4:
                    circleParams.positionX += 0.5f;
                    break;
                case 5:
                    circleParams.positionX -= 0.5f;
                    break;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (biopsyType == 0 || frame == null) {
            return;
        }

        // Same flips as USImageView, so the guide stays on the image.
        if (flipped) {
            canvas.scale(1, -1, getWidth() / 2, getHeight() / 2);
        }
        if (mirrored) {
            canvas.scale(-1, 1, getWidth() / 2, getHeight() / 2);
        }

        DscorLayout layout = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
        Point skin = layout.transform(new Point(frame.header.getMinValue() / 2f, 0));
        float pixelsPerMm = 1f / layout.getScaleFactor();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        if (biopsyType == 1) {
            float x0 = skin.x + lineParams.position * pixelsPerMm;
            double a = Math.toRadians(lineParams.angle);
            // Long enough to leave the view whatever the angle
            float length = getWidth() + getHeight();
            if (enhanced) {
                paint.setColor(0xFFFFFF00);
                paint.setStrokeWidth(4);
            } else {
                paint.setColor(0xFF00FF00);
                paint.setStrokeWidth(2);
                paint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 1));
            }
            canvas.drawLine(x0, skin.y, x0 + (float) (Math.cos(a) * length),
                    skin.y + (float) (Math.sin(a) * length), paint);
        } else if (biopsyType == 2) {
            paint.setColor(0xFF00FF00);
            paint.setStrokeWidth(2);
            canvas.drawCircle(skin.x + circleParams.positionX * pixelsPerMm,
                    skin.y + circleParams.positionY * pixelsPerMm,
                    circleParams.radius * pixelsPerMm, paint);
        }
    }
}
