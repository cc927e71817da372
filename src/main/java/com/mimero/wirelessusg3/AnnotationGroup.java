/*
 * Composite annotation that holds TextAnnotation children in a list created on the first add and
 * forwards hit tests, drawing, clearing and completeness checks to them in insertion order. A list
 * that was never created behaves as empty in every method.
 */
package com.mimero.wirelessusg3;

import android.graphics.Canvas;

import com.mimero.probe.DscorLayout;

import java.util.ArrayList;

public class AnnotationGroup extends TextAnnotation {
    protected ArrayList<TextAnnotation> children;

    @Override
    public Overlay hitTest(DscorLayout.Point pos) {
        // Stops at the first child in list order that reports a hit, so later overlapping children
        // are never tested and keep their state.
        if (children != null) {
            for (int i = 0; i < children.size(); ++i) {
                Overlay hit = children.get(i).hitTest(pos);
                if (hit != null)
                    return hit;
            }
        }

        return null;
    }

    @Override
    public void draw(Canvas view) {
        if (children != null) {
            for (int i = 0; i < children.size(); ++i)
                children.get(i).draw(view);
        }
    }

    public void add(TextAnnotation anno) {
        // The list is created on the first call even when anno is null; null is never stored, but
        // the same annotation can be added twice.
        if (children == null)
            children = new ArrayList<TextAnnotation>();

        if (anno != null)
            children.add(anno);
    }

    public void remove(TextAnnotation anno) {
        if (anno == null || children == null)
            return;

        // Matches by identity and removes only the first occurrence, so a duplicate added twice
        // stays once.
        for (int i = 0; i < children.size(); ++i) {
            if (children.get(i) == anno) {
                children.remove(i);
                return;
            }
        }
    }

    @Override
    public void clear() {
        if (children != null) {
            // Resets each child through its own clear() but keeps every child in the list;
            // clearChildren empties the list instead.
            for (int i = 0; i < children.size(); ++i) {
                children.get(i).clear();
            }
        }
    }

    @Override
    public boolean isComplete() {
        // True only when every child is complete. An empty or never-filled group counts as complete.
        if (children != null) {
            for (int i = 0; i < children.size(); ++i) {
                if (children.get(i).isComplete() == false)
                    return false;
            }
        }

        return true;
    }

    public void clearChildren() {
        if (children != null)
            children.clear();
    }

    public int count() {
        return (children != null ? children.size() : 0);
    }
}
