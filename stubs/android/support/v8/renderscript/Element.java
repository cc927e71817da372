/*
 * Stand-in for the support library's RenderScript Element: the type and size of one cell.
 */
package android.support.v8.renderscript;

public class Element {

    enum Kind { U8, I8, U16, I16, U32, I32, F32, RGBA_8888 }

    final Kind kind;

    private Element(Kind kind) {
        this.kind = kind;
    }

    /** Bytes one cell takes. */
    int getBytesSize() {
        switch (kind) {
            case U8: case I8: return 1;
            case U16: case I16: return 2;
            default: return 4;
        }
    }

    public static Element U8(RenderScript rs) { return new Element(Kind.U8); }
    public static Element I8(RenderScript rs) { return new Element(Kind.I8); }
    public static Element U16(RenderScript rs) { return new Element(Kind.U16); }
    public static Element I16(RenderScript rs) { return new Element(Kind.I16); }
    public static Element U32(RenderScript rs) { return new Element(Kind.U32); }
    public static Element I32(RenderScript rs) { return new Element(Kind.I32); }
    public static Element F32(RenderScript rs) { return new Element(Kind.F32); }
    /**
     * Package-private in this stub, so only code in this package can call it, unlike the support
     * library, where RGBA_8888 is public.
     */
    static Element RGBA_8888(RenderScript rs) { return new Element(Kind.RGBA_8888); }
}
