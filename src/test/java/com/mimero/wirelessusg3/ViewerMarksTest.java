/*
 * Drives GeneralView's mark layer with synthetic touches on one blank rendered frame and checks
 * the lengths, areas, angles, gestational-age texts, editor visibility, biopsy guide and per-frame
 * layers that result. setUp lays the root out at exactly 768×1024, draws an all-zero frame and
 * installs a new ViewState's layers for it. Each test then picks a mark with startMarkCreate,
 * places its points through touch or tap on markView, and renders with drawMarks before reading
 * results.
 */
package com.mimero.wirelessusg3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v8.renderscript.RenderScript;
import android.view.MotionEvent;
import android.view.View;

import com.mimero.probe.DscorLayout;
import com.mimero.probe.Examination;
import com.mimero.probe.ScanConverter_Base;
import com.mimero.probe.ScanFrame2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Measurements, annotation, biopsy guide and per-frame marks through GeneralView, called the way
 * MainActivity calls it, on a rendered frame of a 38.4 mm linear array shown 768 px wide, so one
 * screen pixel is 0.05 mm.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerMarksTest {

    /**
     * 38.4 / 768 = 0.05 mm per pixel; every expected value below converts tap distances in pixels
     * with it.
     */
    static final float MM_PER_PIXEL = 38.4f / 768;

    GeneralView view;
    ScanFrame2 frame;

    @Before
    public void setUp() {
        // Both the RenderScript context and the converter have to be set up before drawFrame can
        // render the frame.
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        DscorLayout.init(rs, new ScanConverter_Base(rs));
        USBiopsyView.init();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = GeneralView.getInstance();
        view.attachActivity(activity);
        View root = view.getRootView();
        // The exact 768 px width is what MM_PER_PIXEL assumes; at any other width every expected
        // millimetre value would be off.
        root.measure(View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 768, 1024);

        // An empty anonymous subclass, used only to carry the settings below.
        Examination exam = new Examination() {
        };
        // The huge maxDepth and an angle step of 2·asin(19.2 / 100000), the angle a 38.4 mm chord
        // subtends at that radius, make the scan geometry practically straight across the 38.4 mm
        // width.
        exam.settings.maxDepth = 100000f;
        exam.settings.angleStep = (float) (Math.asin(38.4 / 2.0 / 100000.0) * 2.0);
        exam.settings.harmonic = true;
        exam.settings.lineCount = 128;
        exam.settings.sampleCount = 256;
        exam.settings.sampleRate = 5.0E7f;
        exam.settings.zoomSteps[0] = 11;
        exam.settings.depthLimits[0] = 40;
        // Identity lookup: each of the 256 byte values maps to itself.
        for (int i = 0; i < 256; ++i)
            exam.settings.lookup[i] = i;
        frame = new ScanFrame2();
        frame.header = exam;
        frame.timestamp = new Date();
        // One zero byte per sample of each line, 128 × 256 = 32768, so the rendered image is
        // blank.
        frame.payload = new byte[128 * 256];

        // As MainActivity shows a new frame on a tablet: the frame, then its own marks
        view.setTablet(true);
        view.drawFrame(frame);
        view.setLayers(new ViewState(frame).layers);
    }

    void touch(int action, float x, float y) {
        // A single-pointer event with down and event times of 0, sent straight to markView rather
        // than through the activity.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.markView.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A press and release at the same point, which places one point of the mark being created.
     */
    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Draws the marks onto a throwaway bitmap so that their draw pass runs before the assertions
     * read results.
     */
    void drawMarks() {
        Bitmap b = Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888);
        view.markView.draw(new Canvas(b));
    }

    @Test
    public void distanceIsInMillimetres() {
        DistanceMeasurement distance = new DistanceMeasurement();
        view.startMarkCreate(distance);
        tap(200, 300);
        tap(500, 700);
        drawMarks();

        assertTrue(distance.isComplete());
        // The taps are 300 px across and 400 px down, so 500 px apart, which is 25 mm.
        assertEquals(500 * MM_PER_PIXEL, distance.computeLength(), 0.01f);
    }

    @Test
    public void ellipseAreaIsInSquareCentimetres() {
        EllipseMeasure ellipse = new EllipseMeasure();
        view.startMarkCreate(ellipse);
        tap(200, 400);
        tap(600, 400);
        tap(400, 300);
        // The π·10·5 = 157.08 mm² area is divided by 100 to give 1.5708 cm².
        drawMarks();

        // Semi-axes 200 px and 100 px: 10 mm and 5 mm
        assertEquals(Math.PI * 10 * 5 / 100, ellipse.computeArea(), 0.01f);
    }

    @Test
    public void angleIsInDegrees() {
        AngleMeasure angle = new AngleMeasure();
        view.startMarkCreate(angle);
        tap(300, 300);
        tap(500, 300);
        tap(300, 100);
        drawMarks();

        // The rays from the first tap (300,300) run along x to (500,300) and along y to (300,100),
        // so 90° holds only if the first tap is the vertex.
        assertEquals(90f, angle.computeAngle(), 0.01f);
    }

    @Test
    public void squareTraceAreaIsInSquareCentimetres() {
        AreaMeasurement trace = new AreaMeasurement();
        view.startMarkCreate(trace);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 300, 100);
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 100, 300);
        // The release point is the starting corner, so the traced path comes back to where it
        // began before isClosed is checked.
        touch(MotionEvent.ACTION_UP, 100, 100);
        drawMarks();

        assertTrue(trace.isClosed());
        // 200 px a side is 10 mm, 1 cm²
        Canvas canvas = new Canvas(Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888));
        assertEquals(1.0f, trace.computeArea(trace.path, canvas), 0.01f);
    }

    @Test
    public void fetalLengthsGiveAgeAndDueDateFromTheirTables() {
        // Length in mm and the age each table gives for it
        FetalDistanceMeasure[] measures = {new CrlMeasure(), new BpdMeasure(), new GsMeasure(), new FlMeasure()};
        float[] lengths = {33, 32, 19, 35};
        String[] ages = {"10w+0d", "16w+0d", "7w+0d", "21w+0d"};
        int[] weeks = {10, 16, 7, 21};
        for (int i = 0; i < measures.length; ++i) {
            // The overlay is emptied for each measure so that the earlier ones' points can't take
            // these taps.
            view.clearMarks();
            view.startMarkCreate(measures[i]);
            tap(100, 100);
            // The second tap lies straight below the first by the length in pixels; for example 33
            // mm gives 660 px, so (100, 760).
            tap(100, 100 + lengths[i] / MM_PER_PIXEL);
            drawMarks();

            assertEquals("GA: " + ages[i], measures[i].gaText);
            assertEquals("EDD: " + due(weeks[i]), measures[i].eddText);
        }
    }

    /**
     * Today plus the weeks left to 40, as a date; 10 weeks gives 30 × 7 = 210 days ahead. The 40L
     * keeps the product in long, since 210 days in milliseconds (18,144,000,000) overflows int.
     */
    static String due(int weeks) {
        return new SimpleDateFormat("yyyy-MM-dd").format(
                new Date(new Date().getTime() + (40L - weeks) * 7 * 24 * 60 * 60 * 1000));
    }

    /** A circle of the given circumference in mm, as its three ellipse points. */
    void circle(float circumference) {
        // Radius in pixels; 90 mm gives 90 / 2π = 14.32 mm, or 286.5 px, around the point (384,
        // 500).
        float r = (float) (circumference / (2 * Math.PI) / MM_PER_PIXEL);
        tap(384 - r, 500);
        tap(384 + r, 500);
        tap(384, 500 - r);
    }

    @Test
    public void circumferencesGiveAgeAndDueDateFromTheirTables() {
        FetalAgeOverlay hc = new FetalAgeOverlay();
        view.startMarkCreate(hc);
        circle(90);
        FetalLengthMeasure ac = new FetalLengthMeasure();
        view.startMarkCreate(ac);
        // Both marks are created before one drawMarks call, so that single draw pass has to fill
        // in the texts of both.
        circle(96);
        drawMarks();

        assertEquals("GA: 14w+0d", hc.gaText);
        assertEquals("EDD: " + due(14), hc.eddText);
        assertEquals("GA: 15w+0d", ac.gaText);
        assertEquals("EDD: " + due(15), ac.eddText);
    }

    @Test
    public void annotationIsPlacedAndCleared() {
        view.startMarkCreate(new TextAnnotation());
        tap(100, 200);
        // One placed annotation makes the count for argument 2 go from 0 to 1.
        assertEquals(1, view.markView.overlay.getCount(2));
        assertEquals(View.VISIBLE, view.annotateEdit.getVisibility());
        view.annotateEdit.setText("cyst");

        view.clearMarks();
        assertEquals(0, view.markView.overlay.getCount(2));
        assertEquals(View.INVISIBLE, view.annotateEdit.getVisibility());

        // Clean removes the annotation being edited: tapping a measurement next opens no editor.
        DistanceMeasurement distance = new DistanceMeasurement();
        view.startMarkCreate(distance);
        tap(200, 300);
        tap(500, 700);
        tap(700, 100);
        view.startMarkCreate(new TextAnnotation());
        tap(100, 200);
        // Unlike clearMarks above, this goes through the button's click handler while an
        // annotation is being edited.
        view.cleanButton.performClick();
        assertEquals(0, view.markView.overlay.getCount(2));
        tap(distance.endHandle.anchorX, distance.endHandle.anchorY);
        assertEquals(View.INVISIBLE, view.annotateEdit.getVisibility());
    }

    /** Information shown to stay (the settings' switch) outlasts the timer of an earlier brief show. */
    @Test
    public void informationShownToStayOutlastsAnEarlierTimer() throws Exception {
        // A brief show first, then one meant to stay, to see whether the brief show's timer still
        // hides it.
        view.setInfoVisible(true, false);
        view.setInfoVisible(true, true);
        // Sleeps longer than five seconds of real time, then runs whatever the main looper has
        // queued, so a timer left by the first call has had time to fire before fadeIn is checked.
        Thread.sleep(5300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.fadeThread.fadeIn);
    }

    /**
     * Counts non-zero ARGB pixels on every second row and column, 384 × 512 = 196608 samples; the
     * fresh bitmap is all zero, so any drawn guide pixel counts.
     */
    int guidePixels() {
        Bitmap b = Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888);
        view.biopsyView.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < 1024; y += 2)
            for (int x = 0; x < 768; x += 2)
                if (b.getPixel(x, y) != 0)
                    ++n;
        return n;
    }

    @Test
    public void biopsyGuideIsShownMovedAndCleared() {
        DistanceMeasurement distance = new DistanceMeasurement();
        view.startMarkCreate(distance);
        tap(200, 300);
        tap(500, 700);

        // Points are placed first, so the later part can check that the arrows move a point again
        // once biopsy mode is off.
        view.setBiopsyMode(1);
        assertTrue(guidePixels() > 0);
        assertEquals(View.VISIBLE, view.fiveButtonsLayout.getVisibility());
        view.upButton.performClick();
        assertEquals(44, USBiopsyView.lineParams.angle);
        assertEquals("Angle: 44D", view.biopsyAngleLabel.getText().toString());

        view.setBiopsyMode(0);
        assertEquals(0, guidePixels());
        // Out of biopsy mode a touch selects a point again and the arrows move that point
        tap(distance.endHandle.anchorX, distance.endHandle.anchorY);
        assertSame(distance.endHandle, distance.getMarker());
        float y = distance.endHandle.anchorY;
        view.upButton.performClick();
        // Up moves the selected point 2 px toward the top of the screen, and the next assertion
        // shows the guide angle staying at 44.
        assertEquals(y - 2, distance.endHandle.anchorY, 0.001f);
        assertEquals(44, USBiopsyView.lineParams.angle);
    }

    @Test
    public void marksStayWithTheirCineFrame() {
        // Two ViewStates of the same frame, each with its own layers object.
        ViewState first = new ViewState(frame);
        ViewState second = new ViewState(frame);

        view.setLayers(first.layers);
        DistanceMeasurement distance = new DistanceMeasurement();
        view.startMarkCreate(distance);
        tap(200, 300);
        tap(500, 700);

        // Marks go into whichever layers are installed; the distance was placed into first's
        // layers, so second's have none.
        view.setLayers(second.layers);
        assertEquals(0, view.markView.overlay.getCount(1));
        view.setLayers(first.layers);
        assertSame(first.layers, view.markView.overlay);
        assertEquals(1, view.markView.overlay.getCount(1));
        assertNotEquals(0f, distance.computeLength());
    }
}
