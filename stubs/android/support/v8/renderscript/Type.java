/*
 * Stand-in for the support library's RenderScript Type: an element and its X and Y size.
 */
package android.support.v8.renderscript;

public class Type {

    private final Element element;
    private final int x;
    private final int y;

    private Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    public static Type createX(RenderScript rs, Element e, int x) {
        return new Type(e, x, 1);
    }

    public static Type createXY(RenderScript rs, Element e, int x, int y) {
        return new Type(e, x, y);
    }

    public Element getElement() { return element; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getCount() { return x * y; }
}
