/*
 * Converts scanlines acquired along a fan of probe lines into Cartesian bitmaps, using
 * RenderScript allocations and a kernel object that does the per-pixel work. The calls must come
 * in order: setup stores the context and kernel; configure stores the geometry, derives
 * depthScale, pixelScale and origin, creates the bitmaps and buffers, and builds the unsteered
 * map; initAllocations then builds the two steered maps. renderFrame, renderColor and renderPower
 * copy incoming bytes into allocations and run one AsyncTask each on the thread pool, blocking on
 * get() until it finishes. polarToCartesian and cartesianToPolar are inverse mappings, and the
 * tasks use them to size the region-of-interest box.
 */
package com.mimero.probe;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v8.renderscript.RenderScript;

/**
 * Class to convert acquired probe scanlines to video frames.
 */
public class ScanConverter2 {

    /**
     * Polar coordinate of a pixel.
     */
    public static class PolarPoint {
        /**
         * Fractional scanline index, where 0 is the first line and lineCount - 1 is the last;
         * depth is counted in samples and is scaled by depthScale.
         */
        double lineIndex;
        double depth;
    }

    /**
     * Cartesian coordinate of a pixel.
     */
    public static class Point2D {
        /**
         * Pixel coordinates: cartX counts columns, and cartY grows with depth because origin.cartY
         * lies above the top row.
         */
        double cartX;
        double cartY;
    }

    /**
     * Pixel palettes for color flow rendering.
     */
    public static int[][] colorLutTop = {
            {   0,    2,  159}, {   0,    8,  160}, {   0,   14,  160},
            {   0,   20,  161}, {   0,   27,  162}, {   0,   33,  163},
            {   0,   40,  164}, {   0,   47,  165}, {   0,   54,  166},
            {   0,   61,  167}, {   0,   67,  168}, {   0,   72,  168},
            {   0,   77,  169}, {   0,   82,  170}, {   0,   87,  171},
            {   0,   92,  172}, {   0,   97,  173}, {   0,  102,  173},
            {   0,  107,  173}, {   0,  112,  173}, {   0,  117,  173},
            {   0,  121,  173}, {   0,  126,  173}, {   0,  131,  173},
            {   0,  136,  173}, {   0,  141,  173}, {   0,  145,  173},
            {   0,  150,  173}, {   0,  155,  173}, {   0,  160,  173},
            {   0,  165,  173}, {   0,  169,  173}, {   0,  172,  171},
            {   0,  173,  167}, {   0,  173,  162}, {   0,  173,  157},
            {   0,  173,  152}, {   0,  173,  148}, {   0,  173,  143},
            {   0,  173,  138}, {   0,  173,  133}, {   0,  173,  128},
            {   0,  173,  124}, {   0,  173,  119}, {   0,  173,  114},
            {   0,  173,  109}, {   0,  173,  104}, {   0,  173,  100},
            {   0,  173,   95}, {   0,  173,   90}, {   0,  173,   85},
            {   0,  173,   80}, {   0,  173,   76}, {   0,  173,   71},
            {   0,  173,   66}, {   0,  173,   61}, {   0,  173,   56},
            {   0,  173,   52}, {   0,  173,   47}, {   0,  173,   43},
            {   1,  173,   39}, {   3,  173,   35}, {   5,  173,   32},
            {   6,  173,   31}};
    /**
     * Like colorLutTop, this holds 64 rows of three components; renderColor reads exactly 64 rows,
     * so neither table may shrink below that.
     */
    public static int[][] colorLutBottom = {
            { 132,    2,    0}, { 134,    4,    0}, { 139,    8,    0},
            { 144,   12,    0}, { 148,   17,    0}, { 150,   22,    0},
            { 151,   27,    0}, { 152,   32,    0}, { 153,   37,    0},
            { 154,   42,    0}, { 155,   46,    0}, { 156,   49,    0},
            { 157,   51,    0}, { 158,   53,    0}, { 159,   55,    0},
            { 160,   57,    0}, { 161,   59,    0}, { 162,   62,    0},
            { 163,   64,    0}, { 164,   66,    0}, { 165,   68,    0},
            { 166,   70,    0}, { 167,   72,    0}, { 168,   74,    0},
            { 169,   76,    0}, { 170,   79,    0}, { 171,   81,    0},
            { 172,   84,    1}, { 172,   87,    3}, { 173,   90,    4},
            { 174,   92,    5}, { 175,   95,    6}, { 176,   98,    8},
            { 177,  101,    9}, { 178,  103,   10}, { 179,  106,   12},
            { 180,  109,   13}, { 181,  112,   14}, { 182,  114,   16},
            { 183,  117,   17}, { 184,  120,   18}, { 185,  123,   20},
            { 186,  125,   21}, { 187,  128,   22}, { 188,  131,   24},
            { 189,  133,   25}, { 190,  136,   27}, { 191,  139,   28},
            { 192,  141,   30}, { 193,  144,   31}, { 194,  146,   33},
            { 195,  149,   34}, { 196,  151,   36}, { 197,  154,   37},
            { 198,  157,   39}, { 199,  159,   40}, { 200,  162,   42},
            { 201,  164,   43}, { 202,  167,   45}, { 203,  169,   46},
            { 204,  171,   48}, { 205,  174,   50}, { 206,  176,   51},
            { 207,  179,   53} };

    /**
     * Built by initAllocations at steer angles -7 and +7; the tasks pick one by the sign of the
     * requested steer alone, whatever its size.
     */
    protected RsMap mapLeft;
    protected RsMap mapRight;

    // RenderScript-related members
    private RenderScript rs;
    /**
     * Receives every set*, build*, map* and draw* call; setup must assign it before configure,
     * which calls it outside any try block.
     */
    private ScanConverter_Base render;

    /**
     * Reused by later configure calls unless the width or height changes; DrawTask copies
     * outputAlloc into it, so every frame overwrites the same bitmap.
     */
    protected Bitmap outputBitmap;
    protected android.support.v8.renderscript.Allocation outputAlloc;
    /**
     * One unsigned byte per sample, lineCount * samplesPerLine in all; configure rebuilds it each
     * time it is called.
     */
    protected android.support.v8.renderscript.Allocation inputAlloc;
    protected android.support.v8.renderscript.Allocation paletteAlloc;
    /**
     * Signed bytes, unlike rawPowerAlloc, which holds unsigned bytes; both are sized to a full
     * frame but only the ROI columns are filled.
     */
    protected android.support.v8.renderscript.Allocation rawColorAlloc;
    protected android.support.v8.renderscript.Allocation colorAlloc;
    protected android.support.v8.renderscript.Allocation colorOutAlloc;
    /**
     * Each holds 192 ints: 64 palette rows flattened as three consecutive channel values.
     */
    protected android.support.v8.renderscript.Allocation colorTableTopAlloc, colorTableBottomAlloc;
    protected android.support.v8.renderscript.Allocation rawPowerAlloc;
    protected android.support.v8.renderscript.Allocation powerAlloc;
    protected android.support.v8.renderscript.Allocation powerOutAlloc;
    protected android.support.v8.renderscript.Allocation powerTableAlloc;

    /**
     * The unsteered lookup map, built by InitTask during configure; drawFrame always uses it, as
     * do the tasks when steer is 0.
     */
    protected RsMap mapCenter;
    /**
     * A single target shared by color and power rendering, so each of those calls overwrites the
     * other's result.
     */
    protected Bitmap scanBitmap;
    protected android.support.v8.renderscript.Allocation scanAlloc;

    // Asynchronous task related members
    private InitTask initTask = null;
    private DrawTask drawTask = null;

    // Stored parameters
    private int cachedAngle = 0;
    /**
     * Start at angle 0 (cos 1, tan 0) so that a first steered inversion at steer 0 needs no
     * trigonometry; cartesianToPolarSteered refreshes both when the angle changes.
     */
    private double cosCache = Math.cos(cachedAngle);
    private double tanCache = Math.tan(cachedAngle);

    /**
     * The ROI and steer angle are written by renderColor or renderPower and read by the task on a
     * pool thread; the caller waits on get(), so one call does not overlap the next.
     */
    private int fromRow, toRow, fromCol, toCol, steer;
    private ColorTask colorTask = null;
    private PowerTask powerTask = null;

    // Acquisition parameters
    protected double probeRadius = 0.0;
    /**
     * In radians, because it is passed straight to Math.sin and Math.cos.
     */
    protected double sectorAngle = 0.0;
    protected double sampleRate = 0.0;
    protected int lineCount = 0;
    protected int samplesPerLine = 0;
    protected int width = 0;
    protected int height = 0;
    protected int depthSamples = 0;
    protected int bytesPerSample = 0;
    protected int[] palette = null;

    // Derived parameters
    protected double depthScale;
    protected double pixelScale;
    protected Point2D origin = new Point2D();

    /**
     * Converts a polar coordinate to a Cartesian point.
     *
     * @param polar The polar point.
     *
     * @return Its Cartesian coordinate.
     */
    public Point2D polarToCartesian(PolarPoint polar) {
        assert(polar != null);

        Point2D result = new Point2D();
        // Distance from the origin in pixels. Example: depth 100, depthScale 20, probeRadius 1000
        // and pixelScale 10 give (2000 + 1000) / 10 = 300.
        double d = (polar.depth * depthScale + probeRadius) / pixelScale;
        double ang = (sectorAngle / (lineCount - 1)) * (polar.lineIndex - ((double) (lineCount - 1) / 2.0));

        // Positive angles move right of the centre column, and cos(ang) pushes rows downward as
        // depth grows.
        result.cartX = (d * Math.sin(ang)) + origin.cartX;
        result.cartY = (d * Math.cos(ang)) + origin.cartY;
        // A sector angle of 0 is a flat face whose parallel lines span the width.
        if (sectorAngle == 0) result.cartX = polar.lineIndex * (width - 1) / (lineCount - 1);

        return result;
    }

    /**
     * Converts a polar coordinate to a Cartesian point.
     *
     * @param polar The polar point.
     * @param steerAngle The steered angle in degree.
     *
     * @return Its Cartesian coordinate.
     */
    public Point2D polarToCartesianSteered(PolarPoint polar, int steerAngle) {
        // Steering shears the unsteered point: x shifts by -y * sin and y scales by cos, where y
        // is the absolute pixel row. At 7 degrees a row of 300 moves x by about -36.6 and gives y
        // of about 297.8.
        Point2D p = polarToCartesian(polar);
        double tmp = p.cartY;
        double radSteered = ((double)steerAngle) / 180.0 * Math.PI;
        p.cartX = p.cartX - tmp * Math.sin(radSteered);
        p.cartY = tmp * Math.cos(radSteered);

        return p;
    }

    /**
     * Converts a Cartesian point to a polar coordinate.
     *
     * @param p The Cartesian point.
     * @return Its polar coordinate.
     */
    public PolarPoint cartesianToPolar(Point2D p) {
        assert (p != null);

        // Back from pixels to length units relative to the origin, which undoes the division by
        // pixelScale in polarToCartesian.
        double dx = (p.cartX - origin.cartX) * pixelScale;
        double dz = (p.cartY - origin.cartY) * pixelScale;

        double d = Math.sqrt(dx * dx + dz * dz);
        // The angle is measured from the vertical axis. With dz at 0, atan gives plus or minus
        // pi/2, or NaN when dx is also 0.
        double ang = Math.atan(dx / dz);

        double depth = (d - probeRadius) / depthScale;
        // Inverts the angle formula of polarToCartesian: adding half the sector and dividing by
        // the line step is the same as ang / step + (lineCount - 1) / 2, so an angle of 0 with 129
        // lines over 1.0 rad gives 64.
        double lineIndex = sectorAngle == 0 ? p.cartX * (lineCount - 1) / (width - 1)
                : ((ang + sectorAngle / 2.0) / (sectorAngle / ((double) lineCount - 1.0)));

        PolarPoint result = new PolarPoint();
        result.lineIndex = lineIndex;
        result.depth = depth;

        return result;
    }

    /**
     * Converts a Cartesian point to a polar coordinate.
     *
     * @param p The Cartesian point.
     * @param steerAngle The steered angle in degree.
     *
     * @return Its polar coordinate.
     */
    public PolarPoint cartesianToPolarSteered(Point2D p, int steerAngle) {
        // Recomputes only when the angle changes; the cache is instance state shared by every
        // caller of this method.
        if( steerAngle != cachedAngle ) {
            cachedAngle = steerAngle;
            double radSteered = ((double)steerAngle) / 180.0 * Math.PI;
            cosCache = Math.cos(radSteered);
            tanCache = Math.tan(radSteered);
        }

        // Inverts polarToCartesianSteered: y' = y cos gives y = y' / cos, and x = x' + y sin
        // equals x' + y' tan.
        double y = p.cartY / cosCache;
        double x = p.cartX + p.cartY * tanCache;

        Point2D p2 = new Point2D(); p2.cartX=x; p2.cartY=y;

        return cartesianToPolar(p2);
    }

    /**
     * Must run before configure and before any allocation method, because each of those passes rs
     * or calls render without checking for null.
     */
    public void setup(RenderScript rs, ScanConverter_Base render) {
        this.rs = rs;
        this.render = render;
    }

    /**
     * Reads the width and height stored by configure, and relies on the geometry that configure
     * passed to render. Exceptions are printed and it returns false.
     */
    public boolean initAllocations() {

        try {
            // Both maps are rebuilt at the current size on every call, so this must follow
            // configure, which sets width and height.
            mapLeft = RsMap.create2D(rs, width, height);
            mapRight = RsMap.create2D(rs, width, height);
            SteeredMapTask task = new SteeredMapTask();
            // get() blocks until the pool thread has built both maps; an exception thrown inside
            // the task surfaces here and gives false.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Needs setup first, because render.setWidth is called outside the try block. Any exception
     * after the scale calculation is printed and false is returned.
     */
    public boolean configure(double probeRadius, double sectorAngle, double sampleRate, int lineCount, int samplesPerLine, int width, int height, int depthSamples, int[] palette, int probeType) {

        // Store scanner parameters
        this.probeRadius = probeRadius;
        this.sectorAngle = sectorAngle;
        this.sampleRate = sampleRate;
        this.lineCount = lineCount;
        this.samplesPerLine = samplesPerLine;
        this.width = width;
        this.height = height;
        this.depthSamples = depthSamples;

        // The kernel learns the output size before any map or buffer is built for it.
        render.setWidth(this.width);
        render.setHeight(this.height);

        this.bytesPerSample = 4;

        // Calculate scan-converter parameters
        this.depthScale = (780000 / this.sampleRate);
        // The vertical span in length units is the full sample depth plus the sagitta probeRadius
        // * (1 - cos(sectorAngle / 2)), divided by the rows, so the deepest sample fits in height.
        // Example: 20 * 500 + 1000 * (1 - cos 0.5) is about 10122.4, and over 480 rows that is
        // about 21.09.
        this.pixelScale = ( (depthScale * depthSamples) + probeRadius * (1-Math.cos(sectorAngle / 2.0)) ) / this.height;
        // For probe type 1 the chord across the probe face, 2 * sin(sectorAngle / 2) *
        // probeRadius, is checked against the width in length units, and pixelScale grows if the
        // chord would overflow it. With radius 1000 and 1.0 rad the chord is about 958.9, well
        // under 640 * 21.09, so nothing changes.
        if( probeType ==1 ) {
            double d = 2.0 * Math.sin(sectorAngle / 2.0) * probeRadius;
            if( d > pixelScale*width ) pixelScale = d/width;
        }
        // The centre column: 640 columns give 319.5 and 641 give 320.
        origin.cartX = (width - 1) / 2.0;
        // Placed above row 0 so that depth 0 on the two outermost lines lands on row 0, while
        // depth 0 on the centre line lands lower, at the sagitta. With radius 1000, half angle 0.5
        // and pixelScale 21.09 this is about -41.6.
        origin.cartY = -(probeRadius * Math.cos(sectorAngle / 2.0)) / pixelScale;

        try {
            // Bitmaps and their allocations are created on the first call and again only when the
            // size changes; otherwise the existing objects are kept.
            if(outputBitmap == null) {

                outputBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                outputAlloc = android.support.v8.renderscript.Allocation.createFromBitmap(rs, outputBitmap);

                // Bitmaps and allocations for rendering color/power flow
                scanBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                scanAlloc = android.support.v8.renderscript.Allocation.createFromBitmap(rs, scanBitmap);
            } else if( (outputBitmap.getWidth() != this.width) || (outputBitmap.getHeight() != this.height) ) {

                outputBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                outputAlloc = android.support.v8.renderscript.Allocation.createFromBitmap(rs, outputBitmap);

                // Bitmaps and allocations for rendering color/power flow
                scanBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                scanAlloc = android.support.v8.renderscript.Allocation.createFromBitmap(rs, scanBitmap);
            }

            // Create allocations for input samples and the pixel palette
             this.inputAlloc = android.support.v8.renderscript.Allocation.createSized(rs, android.support.v8.renderscript.Element.U8(rs), this.lineCount*this.samplesPerLine);
             render.setInput(this.inputAlloc);

             // A palette shorter than 256 makes the copy throw, and configure then returns false.
             paletteAlloc = android.support.v8.renderscript.Allocation.createSized(rs, android.support.v8.renderscript.Element.U32(rs), 256);
             // palette must hold at least 256 entries.
             paletteAlloc.copy1DRangeFrom(0, 256, palette);
             render.setPalette(paletteAlloc);

            // Prepare the unsteered mapping buffer
            this.mapCenter = RsMap.create2D(rs, this.width, this.height);

            // Runs InitTask on the thread pool and waits, so mapCenter is built before configure
            // returns true.
            initTask = new InitTask();
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            initTask.get();

        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public Bitmap renderFrame(byte[] data) {
        try {
            // data must hold at least lineCount * samplesPerLine bytes, otherwise the copy throws
            // and the frame is not drawn.
            this.inputAlloc.copy1DRangeFrom(0, this.lineCount * this.samplesPerLine, data);
            render.setInput(this.inputAlloc);
            render.setLineCount(this.lineCount);
            render.setSamplesPerLine(this.samplesPerLine);

            // Draws through mapCenter only, so renderFrame never applies steering.
            DrawTask task = new DrawTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            task.get();

        } catch (Exception e) {

        }

        // Returns the same bitmap object on every call, so its contents change with the next
        // frame.
        return this.outputBitmap;
    }

    private class InitTask extends AsyncTask<Integer, Integer, Integer> {

        protected Integer computeInit(Integer... params) {

            // The geometry goes to the kernel as floats, and it must be in place before buildMap,
            // which derives the map from it.
            render.setGeometry(lineCount, samplesPerLine, (float) probeRadius, (float) sectorAngle, (float) pixelScale, (float) depthScale, (float) origin.cartX, (float) origin.cartY);
            render.buildMap(mapCenter.getAllocation(), mapCenter.getAllocation());

            return 0;
        }

        @Override
        protected Integer doInBackground(Integer[] params) {
            return computeInit(params);
        }
    }

    private class DrawTask extends AsyncTask<Integer, Integer, Integer> {

        protected Integer computeDraw(Integer... params) {

            // The kernel writes into outputAlloc, and copyTo moves the pixels into the bitmap that
            // renderFrame returns.
            render.drawFrame(mapCenter.getAllocation(), outputAlloc);
            outputAlloc.copyTo(outputBitmap);
            return 0;
        }

        @Override
        protected Integer doInBackground(Integer[] params) {
            return computeDraw(params);
        }
    }

    private class SteeredMapTask extends AsyncTask<Integer, Integer, Integer> {

        protected Integer computeSteeredMaps(Integer... params) {

            // The steer angle is set before each build, and the kernel is left holding +7 when the
            // task finishes.
            render.setSteerAngle(-7);
            render.buildSteeredMap(mapLeft.getAllocation(), mapLeft.getAllocation());
            render.setSteerAngle(7);
            render.buildSteeredMap(mapRight.getAllocation(), mapRight.getAllocation());
            return 0;
        }

        @Override
        protected Integer doInBackground(Integer[] params) {
            return computeSteeredMaps(params);
        }
    }

    private class ColorTask extends AsyncTask<Integer, Integer, Integer> {

        protected Integer computeColor(Integer... params) {

            // Plot scan-line extremes in Cartesian
            PolarPoint left = new PolarPoint();
            // Five points are converted: the four ROI corners, paired as written from
            // fromRow/toRow with fromCol/toCol, plus the deepest point of the centre line, because
            // the arc's bottom can sit below every corner.
            left.depth = fromRow; left.lineIndex = toCol;
            PolarPoint right = new PolarPoint();
            right.depth = toRow; right.lineIndex = fromCol;
            PolarPoint center_up = new PolarPoint();
            center_up.depth = fromRow; center_up.lineIndex = fromCol;
            PolarPoint center_down = new PolarPoint();
            center_down.depth = toRow; center_down.lineIndex = toCol;
            PolarPoint down = new PolarPoint();
            down.depth = toRow; down.lineIndex = lineCount / 2;

            Point2D leftPoint = polarToCartesianSteered(left, steer);
            Point2D rightPoint = polarToCartesianSteered(right, steer);
            Point2D center_upPoint = polarToCartesianSteered(center_up, steer);
            Point2D center_downPoint = polarToCartesianSteered(center_down, steer);
            Point2D downPoint = polarToCartesianSteered(down, steer);

            // The four ROI corners are projected and reduced to a box. The minimum x comes from
            // the fromCol corners and the maximum x from the toCol corners; the minimum y comes
            // from the fromRow corners and the maximum y from the toRow corners.
            double minX = (center_upPoint.cartX < rightPoint.cartX) ? center_upPoint.cartX : rightPoint.cartX;
            double maxX = (leftPoint.cartX > center_downPoint.cartX) ? leftPoint.cartX : center_downPoint.cartX;
            double minY = (center_upPoint.cartY < leftPoint.cartY) ? center_upPoint.cartY : leftPoint.cartY;
            double maxY = (rightPoint.cartY > center_downPoint.cartY) ? rightPoint.cartY : center_downPoint.cartY;
            // When the ROI spans the centre line, the deepest row of its arc lies on that line, so
            // maxY is raised to it whenever it is not already lower.
            if( fromCol <= lineCount / 2 && toCol >= lineCount / 2 && !(maxY > downPoint.cartY) ) maxY = downPoint.cartY;
            // Each box edge is rounded inward (ceiling of the minimum, floor of the maximum) and
            // then pulled in by 2 more pixels on each side. For example, a minimum x of 10.2 gives
            // fromX = 13 and a maximum x of 50.7 gives toX = 48.
            int fromX = (int) (minX + 0.9999999) + 2;
            int toX = (int) (maxX) - 2;
            int fromY = (int) (minY + 0.9999999) + 2;
            int toY = (int) (maxY) - 2;

            // The raw ROI goes to the kernel, and then the map matching the sign of steer converts
            // the raw color into colorAlloc.
            render.setRegion(fromRow, toRow, fromCol, toCol, steer, samplesPerLine);
            if (steer == 0 ) render.mapColor(mapCenter.getAllocation(), colorAlloc);
            else if (steer < 0) render.mapColor(mapLeft.getAllocation(), colorAlloc);
            else if (steer > 0) render.mapColor(mapRight.getAllocation(), colorAlloc);

            // The bounds are set after mapping and before drawColor, which is limited to this
            // pixel box.
            render.setColorBounds(fromX, toX, fromY, toY);

            // Writes into scanAlloc, and copyTo makes the result visible in scanBitmap.
            render.drawColor(colorOutAlloc, scanAlloc);
            scanAlloc.copyTo(scanBitmap);

            return 0;
        }

        @Override
        protected Integer doInBackground(Integer[] params) {
            return computeColor(params);
        }
    }

    private class PowerTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Follows the same geometry as computeColor: the same five projected points,
         * inward-rounded box and choice of map, but with the power kernel calls.
         */
        protected Integer computePower(Integer... params) {

            // Plot scan-line extremes in Cartesian
            PolarPoint left = new PolarPoint();
            left.depth = fromRow; left.lineIndex = toCol;
            PolarPoint right = new PolarPoint();
            right.depth = toRow; right.lineIndex = fromCol;
            PolarPoint center_up = new PolarPoint();
            center_up.depth = fromRow; center_up.lineIndex = fromCol;
            PolarPoint center_down = new PolarPoint();
            center_down.depth = toRow; center_down.lineIndex = toCol;
            PolarPoint down = new PolarPoint();
            down.depth = toRow; down.lineIndex = lineCount / 2;

            Point2D leftPoint = polarToCartesianSteered(left,steer);
            Point2D rightPoint = polarToCartesianSteered(right,steer);
            Point2D center_upPoint = polarToCartesianSteered(center_up,steer);
            Point2D center_downPoint = polarToCartesianSteered(center_down,steer);
            Point2D downPoint = polarToCartesianSteered(down,steer);

            double minX = (center_upPoint.cartX < rightPoint.cartX) ? center_upPoint.cartX : rightPoint.cartX;
            double maxX = (leftPoint.cartX > center_downPoint.cartX) ? leftPoint.cartX : center_downPoint.cartX;
            double minY = (center_upPoint.cartY < leftPoint.cartY) ? center_upPoint.cartY : leftPoint.cartY;
            double maxY = (rightPoint.cartY > center_downPoint.cartY) ? rightPoint.cartY : center_downPoint.cartY;
            // Same rule as in computeColor: the centre line's deepest point extends maxY when the
            // ROI spans the middle line.
            if( fromCol <= lineCount / 2 && toCol >= lineCount / 2 && !(maxY > downPoint.cartY) ) maxY = downPoint.cartY;
            int fromX = (int) (minX + 0.9999999) + 2;
            int toX = (int) (maxX) - 2;
            int fromY = (int) (minY + 0.9999999) + 2;
            int toY = (int) (maxY) - 2;

            render.setRegion(fromRow, toRow, fromCol, toCol, steer, samplesPerLine);
            // The map is chosen by the sign of steer only; any negative angle uses the -7 map and
            // any positive angle the +7 map.
            if (steer == 0 ) render.mapPower(mapCenter.getAllocation(), powerAlloc);
            else if (steer < 0) render.mapPower(mapLeft.getAllocation(), powerAlloc);
            else if (steer > 0) render.mapPower(mapRight.getAllocation(), powerAlloc);
            render.setPowerBounds(fromX, toX, fromY, toY);

            render.drawPower(powerOutAlloc, scanAlloc);
            // Shares scanBitmap with color rendering, so this overwrites any color result.
            scanAlloc.copyTo(scanBitmap);

            return 0;
        }

        @Override
        protected Integer doInBackground(Integer[] params) {
            return computePower(params);
        }
    }

    /**
     * The ROI and angle are stored in fields that ColorTask reads on the pool thread; the method
     * blocks on get(), so the fields stay stable while the task runs.
     */
    public Bitmap renderColor(byte[] data, int ROIYStart, int ROIYEnd, int fromcol, int tocol, int angle) {
        android.util.Log.d("TTT", "DSC_Color_RS" + " ----->");

        fromRow = ROIYStart;
        toRow = ROIYEnd;
        fromCol = fromcol;
        toCol = tocol;
        steer = angle;

        // Created on the first call and again whenever a configure has changed the sizes.
        if (rawColorAlloc == null || rawColorAlloc.getType().getCount() != this.lineCount * this.samplesPerLine
                || colorAlloc.getType().getX() != this.width || colorAlloc.getType().getY() != this.height) {
            // The color tables and both image buffers are rebuilt together, so they always match
            // the current size.
            rawColorAlloc = android.support.v8.renderscript.Allocation.createSized(rs, android.support.v8.renderscript.Element.I8(rs), this.lineCount * this.samplesPerLine);
            // Flattens the rows into interleaved channels at index 3 * i + channel; row 2, for
            // example, fills px[6], px[7] and px[8].
            int[] px = new int[64*3];
            for(int i=0; i<64; ++i) px[3*i+0] = colorLutTop[i][0];
            for(int i=0; i<64; ++i) px[3*i+1] = colorLutTop[i][1];
            for(int i=0; i<64; ++i) px[3*i+2] = colorLutTop[i][2];
            this.colorTableTopAlloc = android.support.v8.renderscript.Allocation.createSized(rs, android.support.v8.renderscript.Element.I32(rs), 192);
            this.colorTableTopAlloc.copy1DRangeFrom(0, 192, px);
            render.setColorTableTop(this.colorTableTopAlloc);
            // px is reused for the bottom table after its top-table contents have already been
            // copied into colorTableTopAlloc.
            for(int i=0; i<64; ++i) px[3*i+0] = colorLutBottom[i][0];
            for(int i=0; i<64; ++i) px[3*i+1] = colorLutBottom[i][1];
            for(int i=0; i<64; ++i) px[3*i+2] = colorLutBottom[i][2];
            this.colorTableBottomAlloc = android.support.v8.renderscript.Allocation.createSized(rs, android.support.v8.renderscript.Element.I32(rs), 192);
            this.colorTableBottomAlloc.copy1DRangeFrom(0, 192, px);
            render.setColorTableBottom(this.colorTableBottomAlloc);

            // Both buffers share one signed-byte width by height type, and the kernel's stride is
            // taken from colorAlloc only when the buffers are rebuilt.
            android.support.v8.renderscript.Type type = android.support.v8.renderscript.Type.createXY(rs, android.support.v8.renderscript.Element.I8(rs), this.width, this.height);
            colorAlloc = android.support.v8.renderscript.Allocation.createTyped(rs, type);
            render.setStride((int) colorAlloc.getStride());
            colorOutAlloc = android.support.v8.renderscript.Allocation.createTyped(rs, type);
        }

        // Only the ROI columns are copied: (toCol - fromCol + 1) * samplesPerLine bytes, so
        // columns 10 to 19 at 256 samples copy 2560 bytes. data must hold that many, and the count
        // may not exceed the frame-sized allocation.
        rawColorAlloc.copy1DRangeFrom(0, (this.toCol - this.fromCol + 1) * this.samplesPerLine, data);
        // The buffers are bound again on every call, even when they were not rebuilt.
        render.setRawColor(rawColorAlloc);
        render.setColorBuffer(colorAlloc);
        render.setColorOutput(colorOutAlloc);

        try {
            ColorTask task = new ColorTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            // A failure inside the task is printed, and scanBitmap is still returned as it stands.
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        android.util.Log.d("TTT", "DSC_Color_RS" + " ----->|");

        return scanBitmap;
    }

    public Bitmap renderPower(byte[] data, int ROIYStart, int ROIYEnd, int fromcol, int tocol, int angle) {
        android.util.Log.d("TTT", "DSC_Power_RS" + " ----->");

        fromRow = ROIYStart;
        toRow = ROIYEnd;
        fromCol = fromcol;
        toCol = tocol;
        steer = angle;


        if (rawPowerAlloc == null || rawPowerAlloc.getType().getCount() != this.lineCount * this.samplesPerLine
                || powerAlloc.getType().getX() != this.width || powerAlloc.getType().getY() != this.height) {
            // Unsigned bytes here, while the color path uses signed bytes.
            rawPowerAlloc = android.support.v8.renderscript.Allocation.createSized(rs, android.support.v8.renderscript.Element.U8(rs), this.lineCount * this.samplesPerLine);
            this.powerTableAlloc = android.support.v8.renderscript.Allocation.createSized(rs, android.support.v8.renderscript.Element.I32(rs), 384);
            // 128 palette rows become 384 interleaved values at 3 * i + channel.
            int[] px = new int[128*3];
            for(int i=0; i<128; ++i) px[3*i+0] = powerLut[i][0];
            for(int i=0; i<128; ++i) px[3*i+1] = powerLut[i][1];
            for(int i=0; i<128; ++i) px[3*i+2] = powerLut[i][2];
            this.powerTableAlloc = android.support.v8.renderscript.Allocation.createSized(rs, android.support.v8.renderscript.Element.I32(rs), 384);
            this.powerTableAlloc.copy1DRangeFrom(0, 384, px);
            render.setPowerTable(this.powerTableAlloc);

            // The power buffers use an unsigned-byte type, and the stride is taken from powerAlloc
            // only when they are rebuilt.
            android.support.v8.renderscript.Type type = android.support.v8.renderscript.Type.createXY(rs, android.support.v8.renderscript.Element.U8(rs), this.width, this.height);
            powerAlloc = android.support.v8.renderscript.Allocation.createTyped(rs, type);
            render.setStride((int) powerAlloc.getStride());
            powerOutAlloc = android.support.v8.renderscript.Allocation.createTyped(rs, type);
        }

        android.util.Log.d("TTT", "start: "+fromCol + "  end: "+toCol+ "SampleCnt: "+samplesPerLine);
        // As in renderColor, only (toCol - fromCol + 1) * samplesPerLine bytes are copied from
        // data.
        rawPowerAlloc.copy1DRangeFrom(0, (this.toCol - this.fromCol + 1) * this.samplesPerLine, data);
        render.setRawPower(rawPowerAlloc);
        render.setPowerBuffer(powerAlloc);
        render.setPowerOutput(powerOutAlloc);

        try {
            PowerTask task = new PowerTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        android.util.Log.d("TTT", "DSC_Power_RS" + " ----->|");

        return scanBitmap;
    }

    /**
     * Returns the live origin field, so changing the returned point also changes every later
     * conversion.
     */
    public Point2D getOrigin() { return origin; }

    /**
     * Pixel palette for power flow rendering.
     */
    public static int[][] powerLut = {
            { 145,   13,    0}, { 146,   13,    0}, { 147,   14,    0},
            { 149,   14,    0}, { 151,   15,    0}, { 152,   16,    0},
            { 154,   16,    0}, { 155,   17,    0}, { 157,   17,    0},
            { 159,   18,    0}, { 160,   19,    0}, { 162,   19,    0},
            { 164,   21,    0}, { 166,   22,    0}, { 168,   22,    0},
            { 169,   24,    0}, { 171,   25,    0}, { 172,   26,    0},
            { 174,   26,    0}, { 176,   28,    0}, { 178,   29,    0},
            { 180,   30,    0}, { 181,   32,    0}, { 183,   32,    0},
            { 185,   34,    0}, { 187,   34,    0}, { 189,   36,    0},
            { 191,   38,    0}, { 193,   39,    0}, { 195,   40,    0},
            { 197,   41,    0}, { 198,   43,    0}, { 199,   44,    0},
            { 200,   46,    0}, { 201,   47,    0}, { 202,   48,    0},
            { 203,   50,    0}, { 204,   52,    0}, { 205,   54,    0},
            { 206,   56,    0}, { 207,   58,    0}, { 207,   60,    0},
            { 208,   62,    0}, { 209,   64,    0}, { 209,   66,    0},
            { 210,   68,    0}, { 211,   70,    0}, { 211,   72,    0},
            { 212,   74,    0}, { 212,   76,    0}, { 213,   78,    0},
            { 214,   80,    0}, { 214,   82,    0}, { 215,   84,    0},
            { 216,   86,    0}, { 216,   88,    0}, { 217,   90,    0},
            { 217,   92,    0}, { 217,   94,    0}, { 218,   96,    0},
            { 219,   98,    0}, { 220,  100,    0}, { 220,  102,    0},
            { 221,  104,    0}, { 221,  106,    0}, { 222,  108,    0},
            { 222,  110,    0}, { 223,  112,    0}, { 224,  114,    0},
            { 225,  116,    0}, { 225,  118,    0}, { 225,  120,    0},
            { 226,  122,    0}, { 227,  124,    0}, { 227,  126,    0},
            { 228,  128,    0}, { 228,  130,    0}, { 229,  132,    0},
            { 229,  134,    0}, { 229,  136,    0}, { 230,  138,    0},
            { 230,  140,    0}, { 231,  142,    0}, { 231,  144,    0},
            { 231,  146,    0}, { 232,  148,    0}, { 232,  150,    0},
            { 233,  152,    0}, { 233,  154,    0}, { 233,  156,    0},
            { 233,  159,    0}, { 234,  163,    0}, { 235,  167,    0},
            { 235,  170,    0}, { 236,  174,    0}, { 237,  178,    0},
            { 237,  182,    0}, { 238,  186,    0}, { 239,  191,    0},
            { 239,  195,    0}, { 240,  199,    0}, { 241,  203,    0},
            { 241,  207,    0}, { 241,  211,    0}, { 241,  216,    0},
            { 241,  220,    0}, { 241,  224,    0}, { 241,  228,    0},
            { 241,  233,    0}, { 241,  233,    0}, { 242,  235,    0},
            { 242,  237,    0}, { 243,  241,    0}, { 243,  243,    0},
            { 243,  243,    0}, { 244,  244,    0}, { 244,  244,    0},
            { 245,  245,    0}, { 245,  245,    0}, { 246,  246,    0},
            { 246,  246,    5}, { 247,  247,   10}, { 247,  247,   16},
            { 247,  247,   22}, { 248,  248,   30}, { 249,  249,   36},
            { 250,  250,   42}, { 251,  251,   48} };
}
