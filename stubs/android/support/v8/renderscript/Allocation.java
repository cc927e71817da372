/*
 * Stand-in for the support library's RenderScript Allocation: the cells live in a Java array of
 * the element's kind (byte, short, int or float; a bitmap's cells are ARGB ints), row by row with
 * no padding, so the stride is X times the cell size. The project's scripts read and write them
 * through copyTo and copyFrom, as RenderScript's own Java API does.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    private final Type type;
    private final Object data;

    private Allocation(Type type) {
        this.type = type;
        int n = type.getCount();
        switch (type.getElement().getBytesSize()) {
            case 1: data = new byte[n]; break;
            case 2: data = new short[n]; break;
            default: data = type.getElement().kind == Element.Kind.F32 ? new float[n] : new int[n];
        }
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(Type.createX(rs, e, count));
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        Allocation a = new Allocation(Type.createXY(rs, Element.RGBA_8888(rs), b.getWidth(), b.getHeight()));
        b.getPixels((int[]) a.data, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return a;
    }

    public Type getType() {
        return type;
    }

    /** Bytes from one row to the next. */
    public long getStride() {
        return (long) type.getX() * type.getElement().getBytesSize();
    }

    public void copy1DRangeFrom(int off, int count, Object src) {
        System.arraycopy(src, 0, data, off, count);
    }

    public void copy2DRangeFrom(int xoff, int yoff, int w, int h, Object src) {
        for (int row = 0; row < h; row++)
            System.arraycopy(src, row * w, data, (yoff + row) * type.getX() + xoff, w);
    }

    public void copy2DRangeTo(int xoff, int yoff, int w, int h, Object dst) {
        for (int row = 0; row < h; row++)
            System.arraycopy(data, (yoff + row) * type.getX() + xoff, dst, row * w, w);
    }

    public void copyFrom(Object src) {
        System.arraycopy(src, 0, data, 0, type.getCount());
    }

    public void copyTo(Object dst) {
        System.arraycopy(data, 0, dst, 0, type.getCount());
    }

    public void copyTo(Bitmap b) {
        b.setPixels((int[]) data, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }
}
