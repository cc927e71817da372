package com.mimero.wirelessusg3;

import android.graphics.Canvas;

import com.mimero.probe.DscorLayout.Point;

/**
 * Base overlay defaults are complete, type 0 and no hit. LayerManager ignores type 0 in add and
 * remove.
 */
public class Overlay {
    protected float size = 30f;

    public boolean isComplete(){
        return true;
    }

    public int getType(){
        return 0;
    }

    public void clear(){
    }

    public void setSize(float size){
        this.size = size;
    }

    public Overlay hitTest(Point ps){
        return null;
    }

    public void draw(Canvas c){}
}
