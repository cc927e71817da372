package com.mimero.probe;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;

/**
 * Density-response curve of the enhance kernels (密度响应曲线): entry v is the 8-bit grey level
 * for an enhanced value v, counted in eighths of a grey level.
 */
public class CurveLut {

    private Allocation allocation;                                  // RS: 曲线Buffer (I32)

    /**
     * 生成曲线
     * @param rs RS
     * @param count 曲线点数
     * @return 曲线
     */
    public static CurveLut create(RenderScript rs, int count) {
        CurveLut lut = new CurveLut();
        lut.allocation = Allocation.createSized(rs, Element.I32(rs), count);
        // The response is linear: the eighths are rounded to the nearest grey level, so a value
        // the kernels leave alone comes out as it went in.
        int[] curve = new int[count];
        for (int i = 0; i < count; i ++) {
            curve[i] = Math.min(255, (i + 4) >> 3);
        }
        lut.allocation.copyFrom(curve);
        return lut;
    }

    public Allocation getAllocation() {
        return allocation;
    }
}
