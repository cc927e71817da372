package com.mimero.probe;

import android.graphics.Bitmap;
import android.support.v8.renderscript.RenderScript;

import java.util.HashMap;

/**
 * A named screen layout (GENERAL_VIEW_DSCOR, BM_VIEW_DSCOR, PW_VIEW_DSCOR). It wraps one
 * ScanConverter2 sized to its view, renders frames with it and converts points between image
 * space (x the scan line, y the sample) and screen pixels. All layouts share the script that
 * init is given.
 */
public class DscorLayout {

    /**
     * A point on screen or in image space. Every conversion returns a new point.
     */
    public static class Point {
        public float x;
        public float y;

        public Point() {
        }

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private static RenderScript rs;
    private static ScanConverter_Base script;
    private static HashMap<String, DscorLayout> layouts = new HashMap<String, DscorLayout>();

    public static void init(RenderScript renderScript, ScanConverter_Base base) {
        rs = renderScript;
        script = base;
    }

    /**
     * The layout of that name, made on first use.
     */
    public static synchronized DscorLayout getInstance(String name) {
        DscorLayout layout = layouts.get(name);
        if (layout == null) {
            layout = new DscorLayout();
            layouts.put(name, layout);
        }
        return layout;
    }

    /**
     * Millimetres per screen pixel of the named layout.
     */
    public static Float getParameter(String name) {
        return getInstance(name).getScaleFactor();
    }

    protected ScanConverter2 converter = new ScanConverter2();
    protected int viewWidth;
    protected int viewHeight;

    // What the converter was last configured for
    private Examination header;
    private int level = -1;
    private int[] palette;
    private int width;
    private int height;

    /**
     * Returns false, and the frame is dropped, while the view has no size yet.
     */
    public boolean setViewSize(int width, int height) {
        if (width <= 0 || height <= 0)
            return false;
        viewWidth = width;
        viewHeight = height;
        return true;
    }

    /**
     * Configures the converter for the frame's probe, depth level and grey map at the view's size,
     * when any of them changed. The bitmap is rendered at the view's size.
     */
    public void setFrame(ScanFrame2 frame) {
        Examination.ExamSettings s = frame.header.settings;
        if (frame.header == header && frame.depthLevel == level && s.lookup == palette
                && viewWidth == width && viewHeight == height)
            return;
        header = frame.header;
        level = frame.depthLevel;
        palette = s.lookup;
        width = viewWidth;
        height = viewHeight;

        converter.setup(rs, script);
        // Probe type 1 is a linear array. The depth runs to the last sample of each line.
        converter.configure(s.maxDepth, s.angleStep, s.getSampleRate(level), s.lineCount, s.sampleCount,
                width, height, s.sampleCount, s.lookup, header.isLinear() ? 1 : 0);
        converter.initAllocations();
    }

    public Bitmap render(ScanFrame2 frame) {
        setFrame(frame);
        return converter.renderFrame(frame.payload);
    }

    /**
     * The colour flow of the frame's box, transparent elsewhere.
     */
    public Bitmap renderColor(RfFrame frame) {
        setFrame(frame);
        RfFrame.RfFrameData d = frame.frame;
        return converter.renderColor(d.filteredImage, d.startLine, d.endLine, d.rangeStart, d.rangeEnd, d.steer);
    }

    /**
     * The power Doppler of the frame's box, transparent elsewhere.
     */
    public Bitmap renderPdi(SpectrumData frame) {
        setFrame(frame);
        SpectrumData.SpectrumHeader h = frame.info;
        return converter.renderPower(h.rawBytes, h.startIndex, h.endIndex, h.rangeStart, h.rangeEnd, h.steer);
    }

    /**
     * Screen pixels per bitmap pixel.
     */
    public float getPixelScale() {
        return 1f;
    }

    /**
     * Millimetres per screen pixel.
     */
    public float getScaleFactor() {
        return (float) converter.pixelScale / getPixelScale();
    }

    /**
     * The examination's grey map, white at the top.
     */
    public Bitmap getGrayBar(Examination exam) {
        int[] px = new int[4 * 256];
        for (int row = 0; row < 256; ++row) {
            int g = Math.max(0, Math.min(255, exam.settings.lookup[255 - row]));
            for (int i = 0; i < 4; ++i)
                px[row * 4 + i] = 0xFF000000 | (g << 16) | (g << 8) | g;
        }
        return Bitmap.createBitmap(px, 4, 256, Bitmap.Config.ARGB_8888);
    }

    /**
     * The colour flow palettes, the fastest flow at each end and none in the middle.
     */
    public Bitmap getColorBar(DopplerConfig config) {
        int[] px = new int[2 * 128];
        for (int row = 0; row < 128; ++row) {
            int[] c = row < 64 ? ScanConverter2.colorLutTop[63 - row] : ScanConverter2.colorLutBottom[row - 64];
            px[row * 2] = px[row * 2 + 1] = 0xFF000000 | (c[0] << 16) | (c[1] << 8) | c[2];
        }
        return Bitmap.createBitmap(px, 2, 128, Bitmap.Config.ARGB_8888);
    }

    /**
     * The power palette, the strongest at the top.
     */
    public Bitmap getPdiColorBar(DopplerConfig config) {
        int[] px = new int[2 * 128];
        for (int row = 0; row < 128; ++row) {
            int[] c = ScanConverter2.powerLut[127 - row];
            px[row * 2] = px[row * 2 + 1] = 0xFF000000 | (c[0] << 16) | (c[1] << 8) | c[2];
        }
        return Bitmap.createBitmap(px, 2, 128, Bitmap.Config.ARGB_8888);
    }

    /**
     * The screen point of the probe's arc centre.
     */
    public Point getOrigin() {
        ScanConverter2.Point2D o = converter.getOrigin();
        return new Point((float) o.cartX * getPixelScale(), (float) o.cartY * getPixelScale());
    }

    /**
     * Image point (line, sample) to screen point.
     */
    public Point transform(Point p) {
        return transform(p, 0);
    }

    /**
     * Image point (line, sample) on lines steered by steer degrees to screen point.
     */
    public Point transform(Point p, int steer) {
        ScanConverter2.PolarPoint polar = new ScanConverter2.PolarPoint();
        polar.lineIndex = p.x;
        polar.depth = p.y;
        ScanConverter2.Point2D c = converter.polarToCartesianSteered(polar, steer);
        return new Point((float) c.cartX * getPixelScale(), (float) c.cartY * getPixelScale());
    }

    /**
     * Screen point to image point (line, sample).
     */
    public Point toImagePoint(Point p) {
        return toImagePoint(p, 0);
    }

    /**
     * Screen point to image point (line, sample) on lines steered by steer degrees.
     */
    public Point toImagePoint(Point p, int steer) {
        ScanConverter2.Point2D c = new ScanConverter2.Point2D();
        c.cartX = p.x / getPixelScale();
        c.cartY = p.y / getPixelScale();
        ScanConverter2.PolarPoint polar = converter.cartesianToPolarSteered(c, steer);
        return new Point((float) polar.lineIndex, (float) polar.depth);
    }

    /**
     * Undoes a steer: the unsteered image point shown where p shows on lines steered by steer.
     */
    public Point rotate(Point p, int steer) {
        return toImagePoint(transform(p, steer), 0);
    }

    /**
     * Applies a steer: the image point on lines steered by steer shown where the unsteered p
     * shows.
     */
    public Point shift(Point p, int steer) {
        return toImagePoint(transform(p, 0), steer);
    }
}
