/*
 * Checks that DscorLayout renders a synthetic B frame and a colour frame into a 200-pixel-wide
 * view and maps points between image and screen space consistently. Before each test the layout is
 * initialised with a RenderScript scan converter. Helpers then build a 64-line by 256-sample
 * examination and a frame that is grey except for one bright line. Each test fetches the layout by
 * the same name and relies on it holding the geometry of the last render when it probes pixels at
 * transformed points.
 */
package com.mimero.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v8.renderscript.RenderScript;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Frames rendered and points converted through DscorLayout the way the viewers call it.
 */
@RunWith(RobolectricTestRunner.class)
public class DscorLayoutTest {

    static final int LINES = 64, SAMPLES = 256, BRIGHT_LINE = 40;

    @Before
    public void setUp() {
        // init runs before every test, so each test renders through a layout set up with a newly
        // built converter.
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        DscorLayout.init(rs, new ScanConverter_Base(rs));
    }

    /** Probe geometry as the presets write it: radius mm, angle rad, 50 MHz decimated by 11. */
    static Examination exam(float radius, float angle, boolean linear) {
        Examination e = new Examination() {
        };
        e.settings.maxDepth = radius;
        e.settings.angleStep = angle;
        e.settings.harmonic = linear;
        e.settings.lineCount = LINES;
        e.settings.sampleCount = SAMPLES;
        e.settings.sampleRate = 5.0E7f;
        e.settings.zoomSteps[0] = 11;
        // The asserts depend on this identity lookup, which gives payload 20 back as grey 20.
        for (int i = 0; i < 256; ++i)
            e.settings.lookup[i] = i;
        return e;
    }

    /** Grey 20 everywhere but one line of 250. */
    static ScanFrame2 frame(Examination e) {
        ScanFrame2 f = new ScanFrame2();
        f.header = e;
        f.payload = new byte[LINES * SAMPLES];
        for (int i = 0; i < f.payload.length; ++i)
            f.payload[i] = (byte) (i / SAMPLES == BRIGHT_LINE ? 250 : 20);
        return f;
    }

    /** As GeneralView.drawFrame and USImageView.loadScan call it. */
    static Bitmap show(ScanFrame2 f) {
        DscorLayout dscor = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
        // setViewSize must report success before render, and the pixel checks below assume this
        // 200×300 size.
        assertTrue(dscor.setViewSize(200, 300));
        return dscor.render(f);
    }

    /**
     * The red channel serves as the grey level, and the transformed point is rounded to the
     * nearest pixel.
     */
    static int grey(Bitmap b, DscorLayout.Point p) {
        return Color.red(b.getPixel(Math.round(p.x), Math.round(p.y)));
    }

    @Test
    public void convexFrameIsASectorWithItsBrightLine() {
        Bitmap b = show(frame(exam(60f, (float) (Math.PI / 3), false)));
        DscorLayout dscor = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");

        assertTrue(grey(b, dscor.transform(new DscorLayout.Point(BRIGHT_LINE, 128))) > 200);
        assertEquals(20, grey(b, dscor.transform(new DscorLayout.Point(24, 128))), 2);
        // The line leans outward: deeper samples of a right-hand line lie further right
        assertTrue(dscor.transform(new DscorLayout.Point(BRIGHT_LINE, 250)).x
                > dscor.transform(new DscorLayout.Point(BRIGHT_LINE, 5)).x + 10);
        // The face is an arc, so the top corners lie above it, black
        assertEquals(Color.BLACK, b.getPixel(0, 0));
        assertEquals(Color.BLACK, b.getPixel(199, 0));
        assertEquals(20, grey(b, dscor.transform(new DscorLayout.Point(LINES / 2, 2))), 2);
    }

    @Test
    public void linearFrameIsARectangleWithItsBrightLine() {
        // The asserts below expect computeAngle(38.4f) to make the array 38.4 mm wide.
        Bitmap b = show(frame(exam(100000f, Examination.computeAngle(38.4f), true)));
        DscorLayout dscor = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");

        DscorLayout.Point top = dscor.transform(new DscorLayout.Point(BRIGHT_LINE, 1));
        DscorLayout.Point bottom = dscor.transform(new DscorLayout.Point(BRIGHT_LINE, SAMPLES - 2));
        // The bright line must be vertical, with its top and bottom mapping to the same x within
        // half a pixel.
        assertEquals(top.x, bottom.x, 0.5f);
        assertTrue(grey(b, top) > 200);
        assertTrue(grey(b, bottom) > 200);
        // The 38.4 mm array fills the 200 px width, so the depth of 256 samples ends above the
        // bottom
        assertEquals(20, grey(b, new DscorLayout.Point(1, 1)));
        assertEquals(20, grey(b, new DscorLayout.Point(198, 1)));
        assertEquals(Color.BLACK, b.getPixel(100, 290));
        // 38.4 mm over 200 px is 0.192 mm per pixel.
        assertEquals(38.4f / 200, dscor.getScaleFactor(), 0.001f);
    }

    @Test
    public void linearFrameWithAZeroAngleSpansTheWidth() {
        Bitmap b = show(frame(exam(100000f, 0f, true)));

        assertTrue(Color.red(b.getPixel(Math.round(BRIGHT_LINE * 199f / (LINES - 1)), 150)) > 200);
        assertEquals(20, Color.red(b.getPixel(20, 150)), 2);
    }

    @Test
    public void colorFrameStaysInsideItsBoxAfterAResize() {
        Examination e = exam(100000f, Examination.computeAngle(38.4f), true);
        RfFrame rf = new RfFrame();
        rf.header = e;
        rf.frame = new RfFrame.RfFrameData();
        // The box spans x 20..43 and y 60..120 in image space with steer 7, and filteredImage
        // holds 24 × 256 bytes, 24 being 43 − 20 + 1.
        rf.frame.rangeStart = 20;
        rf.frame.rangeEnd = 43;
        rf.frame.startLine = 60;
        rf.frame.endLine = 120;
        rf.frame.steer = 7;
        rf.frame.filteredImage = new byte[24 * SAMPLES];
        for (int i = 0; i < rf.frame.filteredImage.length; ++i)
            rf.frame.filteredImage[i] = 100;

        DscorLayout dscor = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
        // Rendering at 300 px and then 360 px height checks that the box is recomputed after a
        // resize.
        for (int height : new int[] {300, 360}) {
            dscor.setViewSize(200, height);
            Bitmap c = dscor.renderColor(rf);
            assertEquals(height, c.getHeight());
            int coloured = 0;
            for (int y = 0; y < c.getHeight(); ++y) {
                for (int x = 0; x < c.getWidth(); ++x) {
                    // Transparent pixels lie outside the box and are skipped, and every other
                    // pixel must map back inside it.
                    if (Color.alpha(c.getPixel(x, y)) == 0)
                        continue;
                    coloured++;
                    DscorLayout.Point p = dscor.toImagePoint(new DscorLayout.Point(x, y), 7);
                    // The bounds are the box widened by 0.6 on each side.
                    assertTrue(p.x > 19.4f && p.x < 43.6f && p.y > 59.4f && p.y < 120.6f);
                    int[] rgb = ScanConverter2.colorLutTop[50];
                    // Each coloured pixel must equal entry 50 of colorLutTop, the colour expected
                    // for value 100.
                    assertEquals(Color.rgb(rgb[0], rgb[1], rgb[2]), c.getPixel(x, y));
                }
            }
            assertTrue(coloured > 1000);
            // (31, 90) is about the box centre, (20+43)/2 and (60+120)/2, and it must be fully
            // opaque.
            DscorLayout.Point centre = dscor.transform(new DscorLayout.Point(31, 90), 7);
            assertEquals(255, Color.alpha(c.getPixel(Math.round(centre.x), Math.round(centre.y))));
        }
    }

    @Test
    public void screenPointsGoToImageSpaceAndBack() {
        show(frame(exam(100000f, Examination.computeAngle(38.4f), true)));
        DscorLayout dscor = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
        for (int steer : new int[] {0, -7, 7}) {
            // toImagePoint followed by transform must return the screen point within 0.01 px for
            // each steer.
            DscorLayout.Point back = dscor.transform(dscor.toImagePoint(new DscorLayout.Point(120, 80), steer), steer);
            assertEquals(120f, back.x, 0.01f);
            assertEquals(80f, back.y, 0.01f);
        }
        // MainActivity's steer button: the gate keeps its place on screen from steer -7 to 7
        DscorLayout.Point gate = new DscorLayout.Point(30, 100);
        // rotate with -7 and then shift to 7 re-expresses the gate for the new steer, and both
        // steers must put it on the same screen point.
        DscorLayout.Point moved = dscor.shift(dscor.rotate(gate, -7), 7);
        DscorLayout.Point before = dscor.transform(gate, -7), after = dscor.transform(moved, 7);
        assertEquals(before.x, after.x, 0.01f);
        assertEquals(before.y, after.y, 0.01f);

        // The round trip is repeated for a convex frame through the overloads that take no steer.
        show(frame(exam(60f, (float) (Math.PI / 3), false)));
        DscorLayout.Point back = dscor.transform(dscor.toImagePoint(new DscorLayout.Point(120, 80)));
        assertEquals(120f, back.x, 0.01f);
        assertEquals(80f, back.y, 0.01f);
    }
}
