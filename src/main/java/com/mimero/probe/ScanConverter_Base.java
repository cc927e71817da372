package com.mimero.probe;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * The scan-converter script. ScanConverter2 sets its globals through the setters and runs its
 * kernels over allocations: buildMap and buildSteeredMap fill an RsMap with each pixel's (line,
 * sample), drawFrame draws the B image through that map, mapColor/mapPower sample the Doppler
 * region through it, and drawColor/drawPower colour the samples inside the box.
 */
public class ScanConverter_Base {

    // Output size, used by the map kernels
    protected int width;
    protected int height;

    // B-mode input and its grey palette
    protected Allocation input;
    protected Allocation palette;
    protected int lineCount;
    protected int samplesPerLine;

    // Geometry, as ScanConverter2.configure computed it
    protected int mapLines;
    protected int mapSamples;
    protected double probeRadius;
    protected double sectorAngle;
    protected double pixelScale;
    protected double depthScale;
    protected double originX;
    protected double originY;
    protected int steerAngle;

    // Doppler region: samples fromRow..toRow of lines fromCol..toCol, regionSamples per line
    protected int fromRow, toRow, fromCol, toCol, steer, regionSamples;
    protected int stride;
    protected int colorFromX, colorToX, colorFromY, colorToY;
    protected int powerFromX, powerToX, powerFromY, powerToY;

    protected Allocation rawColor, colorBuffer, colorOutput, colorTableTop, colorTableBottom;
    protected Allocation rawPower, powerBuffer, powerOutput, powerTable;

    public ScanConverter_Base(RenderScript rs) {
    }

    public void setWidth(int v) { width = v; }
    public void setHeight(int v) { height = v; }
    public void setInput(Allocation a) { input = a; }
    public void setPalette(Allocation a) { palette = a; }
    public void setLineCount(int v) { lineCount = v; }
    public void setSamplesPerLine(int v) { samplesPerLine = v; }
    public void setSteerAngle(int v) { steerAngle = v; }
    public void setStride(int v) { stride = v; }
    public void setRawColor(Allocation a) { rawColor = a; }
    public void setColorBuffer(Allocation a) { colorBuffer = a; }
    public void setColorOutput(Allocation a) { colorOutput = a; }
    public void setColorTableTop(Allocation a) { colorTableTop = a; }
    public void setColorTableBottom(Allocation a) { colorTableBottom = a; }
    public void setRawPower(Allocation a) { rawPower = a; }
    public void setPowerBuffer(Allocation a) { powerBuffer = a; }
    public void setPowerOutput(Allocation a) { powerOutput = a; }
    public void setPowerTable(Allocation a) { powerTable = a; }

    public void setGeometry(int lines, int samples, float radius, float angle, float pixelScale, float depthScale, float originX, float originY) {
        this.mapLines = lines;
        this.mapSamples = samples;
        this.probeRadius = radius;
        this.sectorAngle = angle;
        this.pixelScale = pixelScale;
        this.depthScale = depthScale;
        this.originX = originX;
        this.originY = originY;
    }

    public void setRegion(int fromRow, int toRow, int fromCol, int toCol, int steer, int samplesPerLine) {
        this.fromRow = fromRow;
        this.toRow = toRow;
        this.fromCol = fromCol;
        this.toCol = toCol;
        this.steer = steer;
        this.regionSamples = samplesPerLine;
    }

    /**
     * The box is x from fromX to toX and y from fromY to toY, both inclusive.
     */
    public void setColorBounds(int fromX, int toX, int fromY, int toY) {
        colorFromX = fromX; colorToX = toX; colorFromY = fromY; colorToY = toY;
    }

    public void setPowerBounds(int fromX, int toX, int fromY, int toY) {
        powerFromX = fromX; powerToX = toX; powerFromY = fromY; powerToY = toY;
    }

    /**
     * Fills the map with the (line, sample) of every pixel, as ScanConverter2.cartesianToPolar.
     */
    public void buildMap(Allocation in, Allocation out) {
        float[] map = new float[width * height * 2];
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
                toPolar(x, y, map, 2 * (y * width + x));
        out.copyFrom(map);
    }

    /**
     * As buildMap for lines steered by steerAngle degrees, as cartesianToPolarSteered.
     */
    public void buildSteeredMap(Allocation in, Allocation out) {
        double rad = steerAngle / 180.0 * Math.PI;
        double cos = Math.cos(rad), tan = Math.tan(rad);
        float[] map = new float[width * height * 2];
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
                toPolar(x + y * tan, y / cos, map, 2 * (y * width + x));
        out.copyFrom(map);
    }

    protected void toPolar(double x, double y, float[] map, int i) {
        double dx = (x - originX) * pixelScale;
        double dz = (y - originY) * pixelScale;
        double ang = Math.atan(dx / dz);
        double depth = (Math.sqrt(dx * dx + dz * dz) - probeRadius) / depthScale;
        // A sector angle of 0 is a flat face whose parallel lines span the width
        double line = sectorAngle == 0 ? x * (mapLines - 1) / (width - 1)
                : (ang + sectorAngle / 2.0) / (sectorAngle / (mapLines - 1.0));
        // Written as a negation so that NaN falls outside too
        if (!(line >= 0 && line <= mapLines - 1 && depth >= 0 && depth <= mapSamples - 1)) {
            line = -1;
            depth = -1;
        }
        map[i] = (float) line;
        map[i + 1] = (float) depth;
    }

    /**
     * Draws the input through the map: each pixel interpolates its four nearest samples, takes
     * the palette's grey for the result and is black outside the scanned area.
     */
    public void drawFrame(Allocation mapAlloc, Allocation out) {
        int w = out.getType().getX(), h = out.getType().getY();
        float[] map = new float[w * h * 2];
        mapAlloc.copyTo(map);
        byte[] data = new byte[input.getType().getCount()];
        input.copyTo(data);
        int[] greys = new int[256];
        palette.copyTo(greys);

        int[] px = new int[w * h];
        for (int i = 0; i < w * h; ++i) {
            float line = map[2 * i], sample = map[2 * i + 1];
            if (line < 0) {
                px[i] = 0xFF000000;
                continue;
            }
            int l0 = (int) line, s0 = (int) sample;
            int l1 = Math.min(l0 + 1, lineCount - 1), s1 = Math.min(s0 + 1, samplesPerLine - 1);
            float fl = line - l0, fs = sample - s0;
            float v0 = (data[l0 * samplesPerLine + s0] & 0xFF) * (1 - fs) + (data[l0 * samplesPerLine + s1] & 0xFF) * fs;
            float v1 = (data[l1 * samplesPerLine + s0] & 0xFF) * (1 - fs) + (data[l1 * samplesPerLine + s1] & 0xFF) * fs;
            int g = Math.max(0, Math.min(255, greys[(int) (v0 * (1 - fl) + v1 * fl + 0.5f)]));
            px[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
        }
        out.copyFrom(px);
    }

    public void mapColor(Allocation mapAlloc, Allocation out) {
        byte[] raw = new byte[rawColor.getType().getCount()];
        rawColor.copyTo(raw);
        out.copyFrom(sampleRegion(mapAlloc, out, raw));
    }

    public void mapPower(Allocation mapAlloc, Allocation out) {
        byte[] raw = new byte[rawPower.getType().getCount()];
        rawPower.copyTo(raw);
        out.copyFrom(sampleRegion(mapAlloc, out, raw));
    }

    /**
     * The raw Doppler sample nearest each pixel inside the region, 0 elsewhere. raw holds only the
     * region's lines, regionSamples each.
     */
    protected byte[] sampleRegion(Allocation mapAlloc, Allocation out, byte[] raw) {
        int n = out.getType().getCount();
        float[] map = new float[n * 2];
        mapAlloc.copyTo(map);
        byte[] cells = new byte[n];
        for (int i = 0; i < n; ++i) {
            int line = Math.round(map[2 * i]), sample = Math.round(map[2 * i + 1]);
            if (map[2 * i] >= 0 && line >= fromCol && line <= toCol && sample >= fromRow && sample <= toRow)
                cells[i] = raw[(line - fromCol) * regionSamples + sample];
        }
        return cells;
    }

    /**
     * Colours the colour buffer inside the box: velocities above 0 from the top table, below 0
     * from the bottom one, darkest near 0. Pixels outside the box or without flow are
     * transparent. The colour output keeps the values drawn.
     */
    public void drawColor(Allocation in, Allocation out) {
        int[] top = new int[192], bottom = new int[192];
        colorTableTop.copyTo(top);
        colorTableBottom.copyTo(bottom);
        byte[] buffer = new byte[colorBuffer.getType().getCount()];
        colorBuffer.copyTo(buffer);

        int w = out.getType().getX(), h = out.getType().getY();
        byte[] kept = new byte[w * h];
        int[] px = new int[w * h];
        for (int y = colorFromY; y <= colorToY; ++y) {
            for (int x = colorFromX; x <= colorToX; ++x) {
                if (x < 0 || y < 0 || x >= w || y >= h) continue;
                int v = buffer[y * stride + x];
                if (v == 0) continue;
                int[] table = v > 0 ? top : bottom;
                int row = Math.min(Math.abs(v) / 2, 63);
                kept[y * w + x] = (byte) v;
                px[y * w + x] = 0xFF000000 | (table[3 * row] << 16) | (table[3 * row + 1] << 8) | table[3 * row + 2];
            }
        }
        in.copyFrom(kept);
        out.copyFrom(px);
    }

    /**
     * As drawColor for the power buffer: stronger power takes a later, brighter row of the table.
     */
    public void drawPower(Allocation in, Allocation out) {
        int[] table = new int[384];
        powerTable.copyTo(table);
        byte[] buffer = new byte[powerBuffer.getType().getCount()];
        powerBuffer.copyTo(buffer);

        int w = out.getType().getX(), h = out.getType().getY();
        byte[] kept = new byte[w * h];
        int[] px = new int[w * h];
        for (int y = powerFromY; y <= powerToY; ++y) {
            for (int x = powerFromX; x <= powerToX; ++x) {
                if (x < 0 || y < 0 || x >= w || y >= h) continue;
                int v = buffer[y * stride + x] & 0xFF;
                if (v == 0) continue;
                int row = Math.min(v / 2, 127);
                kept[y * w + x] = (byte) v;
                px[y * w + x] = 0xFF000000 | (table[3 * row] << 16) | (table[3 * row + 1] << 8) | table[3 * row + 2];
            }
        }
        in.copyFrom(kept);
        out.copyFrom(px);
    }
}
