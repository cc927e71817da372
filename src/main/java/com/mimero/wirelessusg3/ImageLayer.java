/*
 * Base image overlay that LayerManager files under its image layer, because getType returns 1. It
 * holds the marker and highlight bitmaps, a rectangular hit region, a layer id, and selection,
 * highlight and scale state. The defaults here report complete, no hit, no marker and not
 * highlighted. HitRegion supplies the rectangle test used by checkRegionHit, AnchorMarker draws
 * and hit-tests a fixed-size marker around an anchor point, and lookupValue picks a table entry by
 * nearest key.
 */
package com.mimero.wirelessusg3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.mimero.probe.DscorLayout.Point;

public class ImageLayer extends Overlay {
    protected Bitmap image;

    /**
     * A rectangle in the same coordinates as touch points. translate returns a new shifted copy
     * and leaves this one unchanged.
     */
    public static class HitRegion {
        public HitRegion(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public HitRegion translate(float left, float top) {
            return new HitRegion(this.left + left, this.top + top, this.width, this.height);
        }

        public boolean contains(float x, float y) {
            // Left and top edges are inclusive, right and bottom exclusive: for left 10 and width
            // 30, x 10 hits and x 40 does not.
            return x >= left && x < this.left + this.width && y >= this.top && y < this.top + this.height;
        }

        public float left, top, width, height;
    }

    public static class AnchorMarker {
        public AnchorMarker(float x, float y, int t) {
            this.anchorX = x;
            this.anchorY = y;
            this.type = t;
        }

        public AnchorMarker matchHit(Point hp) {
            Log.d("TTT", "hit: " + hp.x + "  " + hp.y);
            Log.d("TTT", "anchor: " + anchorX + "  " + anchorY);
            // The hit box reaches 0.4 unitSize on each side of the anchor, with strict bounds. The
            // method returns this on a hit and null otherwise.
            if (Math.abs(hp.x - anchorX) < GeneralView.unitSize * 0.4 && Math.abs(hp.y - anchorY) < GeneralView.unitSize * 0.4) {
                Log.d("TTT", "Hit succ");
                return this;
            } else {
                Log.d("TTT", "Hit failed.");
            }
            return null;
        }
        public void draw(Canvas canvas, boolean highlighted) {
            // The marker is scaled to 40 by 40 and centred on the anchor. markerImage must be set.
            // When highlighted, highlightImage is cut using markerImage's size, so it must be at
            // least that large.
            float w = markerImage.getWidth(), h = markerImage.getHeight();
            float size = 40;
            Matrix matrix = new Matrix();
            matrix.setScale(size / w, size / h);
            Bitmap shownBitmap = highlighted ? Bitmap.createBitmap(highlightImage, 0, 0, (int) w, (int) h, matrix, true)
                    : Bitmap.createBitmap(markerImage, 0, 0, (int) w, (int) h, matrix, true);
            canvas.drawBitmap(shownBitmap, anchorX - size / 2, anchorY - size / 2, null);
        }

        public float anchorX, anchorY;
        public int type;

        public Bitmap markerImage, highlightImage;
    }

    public AnchorMarker getMarker() {
        return null;
    }

    protected Bitmap highlightImage;
    protected int layerId;


    protected HitRegion region = null;
    protected boolean selected = false;
    protected float scale = 1f;
    protected boolean highlighted = false;

    // Returns the entry paired with the key nearest to value, or -1 when value is outside the key range
    public int lookupValue(float value, int[][] table) {
        // Keys in column 0 must be ascending, since only the first and last keys are
        // range-checked. A one-row table skips that check, and the table needs at least one row.
        if(table == null)
            return -1;
        if(table.length == 1)
            return table[0][1];
        if(value<table[0][0]|value>table[table.length-1][0])
            return -1;
        float gap = Math.abs(table[0][0] - value);
        int result = 0;
        // Ties keep the earlier row. With keys 0, 10, 20 paired to 5, 7, 9, value 14 gives 7 and
        // value 5 gives 5.
        for (int i = 1; i < table.length; i++) {
            float t = Math.abs(table[i][0] - value);
            if (t < gap) {
                gap = t;
                result = i;
            }
        }
        return table[result][1];
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getType() {
        // Type 1 routes this layer to LayerManager's image layer.
        return 1;
    }

    @Override
    public Overlay hitTest(Point p) {
        return null;
    }

    public boolean isHighlighted() {
        return false;
    }

    public void setLayerId(int id) {
        layerId = id;
    }

    public int getLayerId() {
        return layerId;
    }

    public void setImages(Bitmap markerImage, Bitmap highlightImage) {
        this.highlightImage = highlightImage;
        image = markerImage;
    }

    public void setRegion(HitRegion r) {
        region = r;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setHighlighted(boolean h) {
        highlighted = h;
    }

    public void handleTouch(Point ps) {
    }

    public HitRegion getRegion() {
        return region;
    }

    public void setScale(float s) {
        scale = s;
    }

    protected boolean checkRegionHit(Point a) {
        // Returns false when no region has been set.
        if (region != null && region.contains(a.x, a.y)) {
            Log.d("TTT", "resultHit succ");
            return true;
        }
        return false;
    }
}
