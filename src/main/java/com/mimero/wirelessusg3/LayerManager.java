/*
 * Keeps two overlay collections, image layers and text annotations, and routes add and remove by
 * getType. Type 2 goes to markerLayer as a TextAnnotation, type 1 goes to imageLayer as an
 * ImageLayer, and any other type is ignored. Images are drawn before markers so markers sit on
 * top, and hitTest tries markers first to match.
 */
package com.mimero.wirelessusg3;

import android.graphics.Canvas;

import com.mimero.probe.DscorLayout.Point;

public class LayerManager extends Overlay {
    protected CompositeMeasurement imageLayer = new CompositeMeasurement();
    protected AnnotationGroup markerLayer = new AnnotationGroup();

    // Type 2 counts markers, type 1 counts image layers, anything else counts both
    public int getCount(int type){
        if (type == 2)
            return markerLayer.count();
        else if (type == 1)
            return imageLayer.childCount();
        else
            return markerLayer.count() + imageLayer.childCount();
    }

    @Override
    public Overlay hitTest(Point ps) {
        Overlay overlay = markerLayer.hitTest(ps);
        if(overlay == null)
            overlay = imageLayer.hitTest(ps);
        return overlay;
    }

    /**
     * reset calls clearChildren on both groups, while clear calls each group's own clear.
     */
    public void reset() {
        imageLayer.clearChildren();
        markerLayer.clearChildren();
    }

    @Override
    public void draw(Canvas canvas) {
        imageLayer.draw(canvas);
        markerLayer.draw(canvas);
    }

    public void add(Overlay overlay) {
        // A type-2 overlay must be a TextAnnotation and a type-1 overlay an ImageLayer, or the
        // cast throws.
        if(overlay.getType() == 2)
            markerLayer.add((TextAnnotation) overlay);
        else if(overlay.getType() == 1){
            imageLayer.addChild((ImageLayer) overlay);
        }
    }

    public ImageLayer getActiveLayer() {
        return imageLayer.findLastSelectable();
    }

    public void remove(Overlay object) {
        if(object.getType() == 2)
            markerLayer.remove((TextAnnotation) object);
        else if(object.getType() == 1){
            imageLayer.removeChild((ImageLayer) object);
        }
    }

    @Override
    public void clear() {
        imageLayer.clear();
        markerLayer.clear();
    }

    /**
     * Complete only when both layers are complete.
     */
    @Override
    public boolean isComplete() {
        if(!imageLayer.isComplete())
            return false;
        return markerLayer.isComplete();
    }
}
