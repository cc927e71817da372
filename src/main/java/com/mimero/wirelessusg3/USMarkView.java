/*
 * Draws a LayerManager overlay and supplies the icon bitmaps for marks. onDraw hands the whole
 * canvas to the current overlay's draw method, so what appears depends only on that manager.
 * setOverlay swaps the manager, drops the four public mark and guide references and requests a
 * redraw. loadMarkBitmap maps a mark type and a highlight state to one of ten drawable resources
 * and returns the decoded bitmap to the caller.
 */
package com.mimero.wirelessusg3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class USMarkView
    extends View {

    /**
     * Starts as a new manager so onDraw has something to draw before any call to setOverlay.
     */
    public LayerManager overlay = new LayerManager();

    /**
     * These four references are reset to null whenever setOverlay installs another manager, so
     * none of them carries over from the previous overlay.
     */
    public ImageLayer primaryMark = null;
    public ImageLayer secondaryMark = null;

    public TextAnnotation primaryGuide = null;
    public TextAnnotation secondaryGuide = null;

    public USMarkView(Context context) {
        super(context);
    }

    public USMarkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USMarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Picks a mark icon for type 0 to 4; highlighted selects the highlight icon set. Unknown types fall
     * back to the type 0 icon of the same set. Every call decodes a new bitmap.
     */
    protected Bitmap loadMarkBitmap(int type, boolean highlighted) {
        Bitmap bitmap = null;

        // The two switches run in parallel, and each type picks the matching slot in the highlight
        // set or the plain set. Type 4 is the exception to the naming pattern of 0 to 3: its pair
        // is traceh and anchor_area.
        if (highlighted) {
            switch(type) {
                case 0:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cha_liang);
                    break;

                case 1:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.mi_liang);
                    break;

                case 2:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.quan_liang);
                    break;

                case 3:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.shi_liang);
                    break;

                case 4:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.traceh);
                    break;

                default:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cha_liang);
                    break;
            }
        } else {
            switch(type) {
                case 0:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cha);
                    break;

                case 1:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.mi);
                    break;

                case 2:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.quan);
                    break;

                case 3:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.shi);
                    break;

                case 4:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.anchor_area);
                    break;

                default:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cha);
                    break;
            }
        }
        // BitmapFactory.decodeResource returns null when the resource cannot be decoded, so
        // callers can receive null.
        return bitmap;
    }

    /**
     * Whenever the manager is replaced, the marks and guides are cleared and the view is redrawn.
     */
    public void setOverlay(LayerManager m) {
        overlay = m;
        primaryMark = null;
        secondaryMark = null;
        primaryGuide = null;
        secondaryGuide = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Does not call super.onDraw; the overlay alone paints the view.
        overlay.draw(canvas);
    }

    public boolean flagged = false;
}
