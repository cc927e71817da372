/*
 * Overlay that draws wrapped white text inside a rectangular hit region and hides itself when a
 * hit test lands inside that region; clear() makes it visible again.
 */
package com.mimero.wirelessusg3;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.mimero.probe.DscorLayout;

public class TextAnnotation extends Overlay {
    protected String text;
    protected ImageLayer.HitRegion bounds = null;
    protected boolean hidden = false;

    @Override
    public Overlay hitTest(DscorLayout.Point pos) {
        // A hit also sets hidden, so the annotation stops drawing until clear() runs; without
        // bounds or with a null point nothing hits.
        if (bounds != null &&
                (pos != null && bounds.contains(pos.x, pos.y))) {
            hidden = true;
            return this;
        } else {
            return null;
        }
    }

    public ImageLayer.HitRegion getBounds() {
        return bounds;
    }

    @Override
    public void draw(Canvas view) {
        if (bounds != null && !hidden) {
            // Placeholder shown when text is null or empty, so a placed but unlabelled annotation
            // is still visible.
            String text2draw = "ANNOTATE";

            if (text != null && text.length() > 0)
                text2draw = text;

            TextPaint tp = new TextPaint();
            tp.setARGB(255, 255, 255, 255);
            tp.setTextSize(size);
            tp.setAntiAlias(true);

            // Wraps at the region's width truncated to int; height is not limited, so long text
            // can draw below the region.
            StaticLayout drawText = new StaticLayout(
                    text2draw,
                    tp,
                    (int) bounds.width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            // save and restore keep the translation from shifting anything drawn on the canvas
            // afterwards.
            view.save();
            view.translate(bounds.left, bounds.top);
            drawText.draw(view);
            view.restore();
        }
    }

    public void setBounds(ImageLayer.HitRegion newBounds) {
        bounds = newBounds;
    }

    public void setText(String newText) {
        text = newText;
    }

    public String getText() {
        return text;
    }

    @Override
    public void clear() {
        hidden = false;
    }

    public void hide() {
        hidden = true;
    }

    @Override
    public int getType() {
        return 2;
    }

    /**
     * Depends only on having bounds, not on hidden, so a hidden annotation still counts as
     * complete.
     */
    @Override
    public boolean isComplete() {
        return this.bounds != null;
    }
}
