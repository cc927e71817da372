package com.mimero.probe;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

/**
 * Per-pixel map of a scan conversion: two floats per output pixel, its scan line and its sample,
 * or -1 for a pixel outside the scanned area. ScanConverter_Base builds and reads it.
 */
public class RsMap {

    private Allocation allocation;

    private RsMap(Allocation allocation) {
        this.allocation = allocation;
    }

    public static RsMap create2D(RenderScript rs, int width, int height) {
        return new RsMap(Allocation.createTyped(rs, Type.createXY(rs, Element.F32(rs), width * 2, height)));
    }

    public Allocation getAllocation() {
        return allocation;
    }
}
