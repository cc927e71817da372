package com.mimero.probe;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import java.util.Arrays;

/**
 * Kernels of ImageEnhancer (图像处理类): a structure-adaptive speckle smoothing with edge
 * sharpening. The passes run on a half-size copy of the frame: speckle is merged and refined
 * into a smoothed frame, features say where the frame is speckle (smooth it) and where it holds
 * coherent edges (sharpen along them), overexposed regions are left alone, and renderOutput
 * blends the result into the full-size frame. The setters hand in the parameters and the
 * buffers; each pass reads its buffers through copyTo and writes its result through copyFrom.
 * As with a RenderScript forEach, out is what a pass writes and sets its size; what else it
 * reads is named in its comment. Grey levels in the U16 buffers and the sharpening in the
 * detail buffers are counted in eighths, the unit of the CurveLut.
 */
public class EnhanceKernels {

    /** Neighbour steps of the four quantised directions: 0, 45, 90 and 135 degrees. */
    private static final int[] DX = {1, 1, 0, -1};
    private static final int[] DY = {0, 1, 1, 1};

    private int rows;
    private int columns;
    private int halfRows;
    private int halfColumns;
    private int enhanceLow;
    private int enhanceHigh;
    private int smoothLow;
    private int smoothHigh;
    private int blendWeight;
    private int paddedU8Stride;
    private int paddedI16Stride;

    private CurveLut lut;
    private Allocation indexTable;
    private Allocation inputFrame;
    private Allocation halfFrameA, halfFrameB, halfFrameC, halfFrameD, halfFrameE, halfFrameF;
    private Allocation halfFrameG, halfFrameH, halfFrameI, halfFrameJ, halfFrameK;
    private Allocation floatWork;
    private Allocation tempData;
    private Allocation halfU16Work1, halfU16Work2;
    private Allocation halfU8Work1, halfU8Work2, halfU8Work3, halfU8Work4, halfU8Work5;
    private Allocation halfU8Work6, halfU8Work7;
    private Allocation paddedU8Work1, paddedU8Work2, paddedU8Work3, paddedU8Work4, paddedU8Work5;
    private Allocation paddedU8Work6;
    private Allocation halfI16Work1, halfI16Work2;
    private Allocation paddedI16Work1, orientMatrix, paddedI16Work3, paddedI16Work4, paddedI16Work5;
    private Allocation halfI32Work;
    private Allocation featureSmoothExp;
    private Allocation featureSharpExp;

    // Statistics and state of the current frame
    private int exposureSum;
    private int exposureThreshold;
    private int gradientLevel;
    private boolean smoothMode;
    private int[] curve;
    private int[] smoothImage;

    public EnhanceKernels(RenderScript rs) {
    }

    public void setRows(int v) { rows = v; }
    public void setColumns(int v) { columns = v; }
    public void setHalfRows(int v) { halfRows = v; }
    public void setHalfColumns(int v) { halfColumns = v; }
    public void setEnhanceLow(int v) { enhanceLow = v; }
    public void setEnhanceHigh(int v) { enhanceHigh = v; }
    public void setSmoothLow(int v) { smoothLow = v; }
    public void setSmoothHigh(int v) { smoothHigh = v; }
    public void setBlendWeight(int v) { blendWeight = v; }
    public void setPaddedU8Stride(int v) { paddedU8Stride = v; }
    public void setPaddedI16Stride(int v) { paddedI16Stride = v; }

    public void setLut(CurveLut v) { lut = v; }
    public void setIndexTable(Allocation v) { indexTable = v; }
    public void setInputFrame(Allocation v) { inputFrame = v; }
    public void setHalfFrameA(Allocation v) { halfFrameA = v; }
    public void setHalfFrameB(Allocation v) { halfFrameB = v; }
    public void setHalfFrameC(Allocation v) { halfFrameC = v; }
    public void setHalfFrameD(Allocation v) { halfFrameD = v; }
    public void setHalfFrameE(Allocation v) { halfFrameE = v; }
    public void setHalfFrameF(Allocation v) { halfFrameF = v; }
    public void setHalfFrameG(Allocation v) { halfFrameG = v; }
    public void setHalfFrameH(Allocation v) { halfFrameH = v; }
    public void setHalfFrameI(Allocation v) { halfFrameI = v; }
    public void setHalfFrameJ(Allocation v) { halfFrameJ = v; }
    public void setHalfFrameK(Allocation v) { halfFrameK = v; }
    public void setFloatWork(Allocation v) { floatWork = v; }
    public void setTempData(Allocation v) { tempData = v; }
    public void setHalfU16Work1(Allocation v) { halfU16Work1 = v; }
    public void setHalfU16Work2(Allocation v) { halfU16Work2 = v; }
    public void setHalfU8Work1(Allocation v) { halfU8Work1 = v; }
    public void setHalfU8Work2(Allocation v) { halfU8Work2 = v; }
    public void setHalfU8Work3(Allocation v) { halfU8Work3 = v; }
    public void setHalfU8Work4(Allocation v) { halfU8Work4 = v; }
    public void setHalfU8Work5(Allocation v) { halfU8Work5 = v; }
    public void setHalfU8Work6(Allocation v) { halfU8Work6 = v; }
    public void setHalfU8Work7(Allocation v) { halfU8Work7 = v; }
    public void setPaddedU8Work1(Allocation v) { paddedU8Work1 = v; }
    public void setPaddedU8Work2(Allocation v) { paddedU8Work2 = v; }
    public void setPaddedU8Work3(Allocation v) { paddedU8Work3 = v; }
    public void setPaddedU8Work4(Allocation v) { paddedU8Work4 = v; }
    public void setPaddedU8Work5(Allocation v) { paddedU8Work5 = v; }
    public void setPaddedU8Work6(Allocation v) { paddedU8Work6 = v; }
    public void setHalfI16Work1(Allocation v) { halfI16Work1 = v; }
    public void setHalfI16Work2(Allocation v) { halfI16Work2 = v; }
    public void setPaddedI16Work1(Allocation v) { paddedI16Work1 = v; }
    public void setOrientMatrix(Allocation v) { orientMatrix = v; }
    public void setPaddedI16Work3(Allocation v) { paddedI16Work3 = v; }
    public void setPaddedI16Work4(Allocation v) { paddedI16Work4 = v; }
    public void setPaddedI16Work5(Allocation v) { paddedI16Work5 = v; }
    public void setHalfI32Work(Allocation v) { halfI32Work = v; }
    public void setFeatureSmoothExp(Allocation v) { featureSmoothExp = v; }
    public void setFeatureSharpExp(Allocation v) { featureSharpExp = v; }


    // ---- Downsample ----

    /**
     * 清除上一帧的统计
     */
    public void resetState() {
        exposureSum = 0;
        exposureThreshold = 0;
        gradientLevel = 0;
        smoothMode = false;
    }

    /**
     * Index table for going back to full size: entry x holds the half-size cell left of (or
     * above) full-size cell x times 4, plus the weight in quarters of the cell after it.
     */
    public void prepareDownsample() {
        int[] t = new int[indexTable.getType().getCount()];
        for (int x = 1; x < t.length; x ++) {
            t[x] = ((x - 1) / 2) * 4 + ((x & 1) != 0 ? 1 : 3);
        }
        indexTable.copyFrom(t);
    }

    /** Each half-size cell is the mean of its 2x2 block of the input frame. */
    public void downsample(Allocation in, Allocation out) {
        int[] f = u8(inputFrame);
        int[] h = new int[halfRows * halfColumns];
        for (int y = 0; y < halfRows; y ++) {
            for (int x = 0; x < halfColumns; x ++) {
                int i = 2 * y * columns + 2 * x;
                h[y * halfColumns + x] = (f[i] + f[i + 1] + f[i + columns] + f[i + columns + 1] + 2) >> 2;
            }
        }
        putU8(out, h);
    }

    public void smoothHalf(Allocation in, Allocation out) {
        putU8(out, smooth3(u8(in)));
    }

    public void convertToU16(Allocation in, Allocation out) {
        int[] v = u8(in);
        for (int i = 0; i < v.length; i ++) v[i] *= 8;
        putU16(out, v);
    }


    // ---- Overexposure ----

    public void resetExposureStats() {
        exposureSum = 0;
    }

    /**
     * Overexposed is brighter than three quarters of the way from the frame's mean to white.
     */
    public void prepareExposureCheck() {
        int[] c = u16(halfFrameC);
        for (int v : c) exposureSum += v;
        int mean = exposureSum / Math.max(1, c.length);
        exposureThreshold = mean + (2047 - mean) * 3 / 4;
    }

    public void detectOverexposure(Allocation in, Allocation out) {
        int[] v = u16(in);
        for (int i = 0; i < v.length; i ++) v[i] = v[i] >= exposureThreshold ? 255 : 0;
        putU8(out, v);
    }


    // ---- Merge: sigma filter of the speckle, then edge-preserving refine ----

    public void resetMerge() {
        int n = halfRows * halfColumns;
        putI32(tempData, new int[n]);
        putU8(halfFrameH, new int[n]);
    }

    /** Range of the neighbours merged with a cell: a share of its local mean (higher levels: more). */
    public void prepareMergeWeights() {
        int[] b = u8(halfFrameB);
        float[] w = new float[b.length];
        for (int i = 0; i < b.length; i ++) w[i] = b[i] * smoothHigh / 100f + 1;
        floatWork.copyFrom(w);
    }

    /** 255 where the merge may change a cell: no overexposed cell next to it. */
    public void prepareMergeMask() {
        int[] d = u8(halfFrameD);
        int[] e = new int[d.length];
        for (int y = 0; y < halfRows; y ++) {
            for (int x = 0; x < halfColumns; x ++) {
                int m = 0;
                for (int j = -1; j <= 1; j ++)
                    for (int k = -1; k <= 1; k ++) m |= at(d, x + k, y + j);
                e[y * halfColumns + x] = m == 0 ? 255 : 0;
            }
        }
        putU8(halfFrameE, e);
    }

    /** Share of the merged value taken per iteration, in 1/256 (higher levels: more). */
    public void prepareMergeBlend() {
        int[] e = u8(halfFrameE);
        for (int i = 0; i < e.length; i ++) e[i] = e[i] != 0 ? Math.min(255, smoothLow * 4) : 0;
        putU8(halfFrameF, e);
    }

    public void prepareMergeIterations() {
        putU8(halfFrameH, u8(halfFrameA));
    }

    public void beginMergeIteration() {
        putI32(tempData, u8(halfFrameH));
    }

    /**
     * Moves each cell (as in tempData) by its share (halfFrameF) toward the mean of its 3x3
     * neighbours that lie within its merge range (floatWork).
     */
    public void mergeIterate(Allocation in, Allocation out) {
        int[] t = i32(tempData);
        int[] f = u8(halfFrameF);
        float[] w = new float[t.length];
        floatWork.copyTo(w);
        int[] h = new int[t.length];
        for (int y = 0; y < halfRows; y ++) {
            for (int x = 0; x < halfColumns; x ++) {
                int i = y * halfColumns + x, c = t[i], sum = 0, count = 0;
                for (int j = -1; j <= 1; j ++) {
                    for (int k = -1; k <= 1; k ++) {
                        int v = at(t, x + k, y + j);
                        if (Math.abs(v - c) <= w[i]) {
                            sum += v;
                            count ++;
                        }
                    }
                }
                h[i] = Math.round(c + f[i] * ((float) sum / count - c) / 256f);
            }
        }
        putU8(out, h);
    }

    public void prepareRefine() {
        int[] h = u8(halfFrameH);
        putU8(halfFrameI, h);
        putU8(halfFrameJ, h);
        for (int i = 0; i < h.length; i ++) h[i] *= 8;
        putU16(halfU16Work1, h);
    }

    public void beginRefineIteration() {
        int[] r = u16(halfU16Work1);
        putU16(halfU16Work2, r);
        putU8(halfFrameJ, eighthsToU8(r));
    }

    /**
     * One step of edge-stopping diffusion on the merged frame (state in eighths in the U16
     * works, in and out are its 8-bit views); steps above the level's smoothHigh / 5 grey
     * levels barely diffuse.
     */
    public void refineIterate(Allocation in, Allocation out) {
        int[] r = u16(halfU16Work2);
        int[] e = u8(halfFrameE);
        int[] n = new int[r.length];
        float k = (smoothHigh / 5f + 1) * 8;
        for (int y = 0; y < halfRows; y ++) {
            for (int x = 0; x < halfColumns; x ++) {
                int i = y * halfColumns + x, c = r[i];
                float flow = 0;
                int[] nb = {at(r, x - 1, y), at(r, x + 1, y), at(r, x, y - 1), at(r, x, y + 1)};
                for (int v : nb) {
                    float d = v - c;
                    flow += d / (1 + (d / k) * (d / k));
                }
                n[i] = e[i] != 0 ? Math.round(c + 0.2f * flow) : c;
            }
        }
        putU16(halfU16Work1, n);
        putU8(out, eighthsToU8(n));
    }

    /** The refined frame in eighths: the smoothed frame of renderOutput. */
    public void convertRefined(Allocation in, Allocation out) {
        putU16(out, u16(halfU16Work1));
    }


    // ---- Gradient ----

    public void computeGradient(Allocation in, Allocation out) {
        putU8(out, sobel(u8(in)));
    }

    public void filterGradient(Allocation in, Allocation out) {
        putU8(out, smooth3(u8(in)));
    }

    public void prepareGradient() {
        gradientLevel = 0;
        smoothMode = false;
    }

    /**
     * The median filtered gradient of the half frame relative to its brightness: speckle grows
     * with the echo, so this is the speckle's own gradient level everywhere, and edges and
     * bright regions, being few, do not move it.
     */
    public void computeGradientThreshold() {
        int[] g = relative(u8(halfU8Work2), u8(halfFrameJ));
        int[] histogram = new int[256];
        for (int v : g) histogram[v] ++;
        int count = 0;
        gradientLevel = 0;
        while (gradientLevel < 255 && (count += histogram[gradientLevel]) < g.length / 2) gradientLevel ++;
        gradientLevel = Math.max(1, gradientLevel);
    }

    /**
     * Ramps a relative gradient between the level's thresholds (sixteenths of the speckle's
     * level): first the edge feature, from the gradient of the smoothed frame (in) and
     * enhanceLow/High, 255 on edges; after finishGradient the smooth feature, from the filtered
     * gradient of the frame itself and smoothLow/High, 255 on speckle.
     */
    public void gradientFeature(Allocation in, Allocation out) {
        int[] j = u8(in);
        int[] g = relative(smoothMode ? u8(halfU8Work2) : sobel(j), j);
        int lo = gradientLevel * (smoothMode ? smoothLow : enhanceLow) / 16;
        int hi = Math.max(lo + 1, gradientLevel * (smoothMode ? smoothHigh : enhanceHigh) / 16);
        for (int i = 0; i < g.length; i ++) {
            int f = g[i] <= lo ? 0 : g[i] >= hi ? 255 : 255 * (g[i] - lo) / (hi - lo);
            g[i] = smoothMode ? 255 - f : f;
        }
        putU8(out, g);
    }

    /** Keeps the edge feature in halfU8Work3 and switches gradientFeature to the smooth feature. */
    public void finishGradient() {
        putU8(halfU8Work3, u8(halfU8Work4));
        smoothMode = true;
    }


    // ---- Feature of the smoothed image ----

    public void prepareSmoothFeature() {
        putU8(halfU8Work5, masked(u8(halfU8Work4)));
    }

    public void beginSmoothFeatureIteration() {
        putU8(halfU8Work6, u8(halfU8Work5));
    }

    /** 3x3 median of the smooth feature (halfU8Work6): drops lone speckle responses, keeps edge lines. */
    public void smoothFeatureIterate(Allocation in, Allocation out) {
        int[] s = u8(halfU8Work6);
        int[] m = new int[s.length];
        int[] w = new int[9];
        for (int y = 0; y < halfRows; y ++) {
            for (int x = 0; x < halfColumns; x ++) {
                for (int j = 0; j < 9; j ++) w[j] = at(s, x + j % 3 - 1, y + j / 3 - 1);
                Arrays.sort(w);
                m[y * halfColumns + x] = w[4];
            }
        }
        putU8(out, m);
    }

    public void finishSmoothFeature() {
        putU8(halfU8Work5, masked(smooth3(u8(halfU8Work5))));
    }

    /** The edge feature, padded, for the edge filter. */
    public void prepareOrientation() {
        putU8(paddedU8Work1, pad(u8(halfU8Work3), paddedU8Stride));
    }

    /** The smoothed frame with its border cells repeated. */
    public void padFrame(Allocation in, Allocation out) {
        putU8(out, pad(u8(halfFrameJ), paddedU8Stride));
    }

    /** Direction of the structure tensor's main axis (the gradient), 0..255 for 0..180 degrees. */
    public void computeOrientation(Allocation in, Allocation out) {
        float[][] t = structureTensor(u8(in));
        int[] o = new int[t[0].length];
        for (int i = 0; i < o.length; i ++) {
            double a = 0.5 * Math.atan2(2 * t[2][i], t[0][i] - t[1][i]);
            o[i] = (int) Math.round(a / Math.PI * 256) & 255;
        }
        putU8(out, o);
    }

    /** Coherence of the structure tensor, 0 (no direction, speckle) to 255 (a clean edge). */
    public void computeCoherence(Allocation in, Allocation out) {
        float[][] t = structureTensor(u8(in));
        int[] c = new int[t[0].length];
        for (int i = 0; i < c.length; i ++) {
            float s = t[0][i] + t[1][i], d = t[0][i] - t[1][i];
            c[i] = s > 0 ? (int) (255 * Math.sqrt(d * d + 4 * t[2][i] * t[2][i]) / s) : 0;
        }
        putU8(out, c);
    }

    /** Edge feature weighted by coherence. */
    public void prepareEdgeFilter() {
        int[] e = u8(paddedU8Work1);
        int[] c = u8(paddedU8Work4);
        for (int i = 0; i < e.length; i ++) e[i] = e[i] * c[i] / 255;
        putU8(paddedU8Work6, e);
    }

    public void beginEdgeFilterIteration() {
        putU8(paddedU8Work5, u8(paddedU8Work6));
    }

    /** Averages the edge feature along the edge, across the gradient of paddedU8Work3. */
    public void edgeFilterIterate(Allocation in, Allocation out) {
        int[] e = u8(in);
        int[] o = u8(paddedU8Work3);
        int[] r = e.clone();
        for (int y = 1; y <= halfRows; y ++) {
            for (int x = 1; x <= halfColumns; x ++) {
                int i = y * paddedU8Stride + x, q = (direction(o[i]) + 2) & 3;
                int t = DX[q] + DY[q] * paddedU8Stride;
                r[i] = (e[i - t] + 2 * e[i] + e[i + t] + 2) / 4;
            }
        }
        repad(r, paddedU8Stride);
        putU8(out, r);
    }

    /**
     * The edge feature back at half size, none where overexposed; the smooth feature gives way
     * to it so that the two add up to at most 255.
     */
    public void normalizeFeature(Allocation in, Allocation out) {
        int[] e = masked(unpad(u8(paddedU8Work6), paddedU8Stride));
        int[] s = u8(halfU8Work5);
        for (int i = 0; i < s.length; i ++) s[i] = Math.min(s[i], 255 - e[i]);
        putU8(halfU8Work5, s);
        putU8(out, e);
    }

    public void convertFeatureToI16(Allocation in, Allocation out) {
        putI16(out, u8(in));
    }

    public void padI16(Allocation in, Allocation out) {
        putI16(out, pad(i16(halfI16Work1), paddedI16Stride / 2));
    }


    // ---- Feature of the high intensity (detail) image ----

    /** Offset, in padded I16 cells, of the neighbour along the edge through each cell. */
    public void computeOrientMatrix(Allocation in, Allocation out) {
        int[] o = u8(paddedU8Work3);
        int pw = paddedI16Stride / 2;
        int[] m = new int[out.getType().getCount()];
        for (int y = 1; y <= halfRows; y ++) {
            for (int x = 1; x <= halfColumns; x ++) {
                int q = (direction(o[y * paddedU8Stride + x]) + 2) & 3;
                m[y * pw + x] = DX[q] + DY[q] * pw;
            }
        }
        putI16(out, m);
    }

    /**
     * Detail across the edge, from the padded smoothed frame and its orientation: the second
     * difference along the gradient, in eighths an unsharp mask of strength 1/2.
     */
    public void computeHighIntensity(Allocation in, Allocation out) {
        int[] p = u8(in);
        int[] o = u8(paddedU8Work3);
        int pw = paddedI16Stride / 2;
        int[] d = new int[out.getType().getCount()];
        for (int y = 1; y <= halfRows; y ++) {
            for (int x = 1; x <= halfColumns; x ++) {
                int i = y * paddedU8Stride + x, q = direction(o[i]);
                int n = DX[q] + DY[q] * paddedU8Stride;
                d[y * pw + x] = 2 * p[i] - p[i - n] - p[i + n];
            }
        }
        repad(d, pw);
        putI16(out, d);
    }

    public void prepareHighIntensityFeature() {
        putI16(paddedI16Work4, i16(paddedI16Work3));
    }

    public void beginHighIntensityIteration() {
        putI16(paddedI16Work5, i16(paddedI16Work4));
    }

    /** Averages the detail along the edge, weighted by the edge feature. */
    public void highIntensityIterate(Allocation in, Allocation out) {
        int[] d = i16(in);
        int[] m = i16(orientMatrix);
        int[] w = i16(paddedI16Work1);
        int pw = paddedI16Stride / 2;
        int[] r = d.clone();
        for (int y = 1; y <= halfRows; y ++) {
            for (int x = 1; x <= halfColumns; x ++) {
                int i = y * pw + x, t = m[i];
                int a = w[i - t] + 1, b = 2 * (w[i] + 1), c = w[i + t] + 1;
                r[i] = (a * d[i - t] + b * d[i] + c * d[i + t]) / (a + b + c);
            }
        }
        repad(r, pw);
        putI16(out, r);
    }

    /** The detail back at half size, limited to 128 grey levels either way. */
    public void normalizeHighIntensity(Allocation in, Allocation out) {
        int[] d = unpad(i16(paddedI16Work4), paddedI16Stride / 2);
        for (int i = 0; i < d.length; i ++) d[i] = Math.max(-1024, Math.min(1024, d[i]));
        putI16(out, d);
    }

    /** Sharpening in eighths: the detail where the edge feature says edge, more at higher levels. */
    public void combineFeatures(Allocation in, Allocation out) {
        int[] e = u8(in);
        int[] d = i16(halfI16Work2);
        for (int i = 0; i < d.length; i ++) d[i] = d[i] * e[i] * enhanceLow / (255 * 20);
        putI32(out, d);
    }

    /** The smooth feature (halfU8Work5) at full size. */
    public void expandSmoothFeature(Allocation in, Allocation out) {
        putU8(out, expand(u8(halfU8Work5)));
    }

    /** The sharpening (halfI32Work) at full size. */
    public void expandSharpFeature(Allocation in, Allocation out) {
        putI32(out, expand(i32(halfI32Work)));
    }


    // ---- Output ----

    /** Reads the curve and brings the smoothed frame back to full size. */
    public void prepareOutput() {
        curve = i32(lut.getAllocation());
        smoothImage = expand(u16(halfFrameK));
    }

    /**
     * Blends each pixel toward the smoothed frame by the smooth feature, adds the sharpening,
     * keeps blendWeight percent of the input and maps the result through the curve.
     */
    public void renderOutput(Allocation in, Allocation out) {
        int[] f = u8(in);
        int[] s = u8(featureSmoothExp);
        int[] sharp = i32(featureSharpExp);
        for (int i = 0; i < f.length; i ++) {
            int v = f[i] * 8;
            int e = v + s[i] * (smoothImage[i] - v) / 255 + sharp[i];
            e = (blendWeight * v + (100 - blendWeight) * e) / 100;
            f[i] = curve[Math.max(0, Math.min(curve.length - 1, e))];
        }
        putU8(out, f);
    }


    // ---- Helpers ----

    /** Half-size cell with the coordinates held inside the frame. */
    private int at(int[] a, int x, int y) {
        x = Math.max(0, Math.min(halfColumns - 1, x));
        y = Math.max(0, Math.min(halfRows - 1, y));
        return a[y * halfColumns + x];
    }

    /** 3x3 binomial smoothing of a half-size buffer. */
    private int[] smooth3(int[] a) {
        int[] r = new int[a.length];
        for (int y = 0; y < halfRows; y ++) {
            for (int x = 0; x < halfColumns; x ++) {
                int s = 0;
                for (int j = -1; j <= 1; j ++)
                    for (int k = -1; k <= 1; k ++)
                        s += at(a, x + k, y + j) * (2 - Math.abs(j)) * (2 - Math.abs(k));
                r[y * halfColumns + x] = (s + 8) >> 4;
            }
        }
        return r;
    }

    /** Sobel gradient magnitude (|gx| + |gy|) / 4 of a half-size buffer. */
    private int[] sobel(int[] a) {
        int[] r = new int[a.length];
        for (int y = 0; y < halfRows; y ++) {
            for (int x = 0; x < halfColumns; x ++) {
                int gx = 0, gy = 0;
                for (int j = -1; j <= 1; j ++) {
                    gx += (at(a, x + 1, y + j) - at(a, x - 1, y + j)) * (2 - Math.abs(j));
                    gy += (at(a, x + j, y + 1) - at(a, x + j, y - 1)) * (2 - Math.abs(j));
                }
                r[y * halfColumns + x] = Math.min(255, (Math.abs(gx) + Math.abs(gy)) / 4);
            }
        }
        return r;
    }

    /** Gradient per 64 grey levels of brightness. */
    private static int[] relative(int[] g, int[] brightness) {
        int[] r = new int[g.length];
        for (int i = 0; i < g.length; i ++) r[i] = Math.min(255, g[i] * 64 / Math.max(8, brightness[i]));
        return r;
    }

    /** Zero where the merge mask says overexposed. */
    private int[] masked(int[] a) {
        int[] e = u8(halfFrameE);
        for (int i = 0; i < a.length; i ++) if (e[i] == 0) a[i] = 0;
        return a;
    }

    private static int[] eighthsToU8(int[] a) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i ++) r[i] = (a[i] + 4) >> 3;
        return r;
    }

    /** Structure tensor (xx, yy, xy) summed over 3x3, at the inner cells of a padded frame. */
    private float[][] structureTensor(int[] p) {
        int pw = paddedU8Stride;
        float[] gx = new float[p.length], gy = new float[p.length];
        float[][] t = new float[3][p.length];
        for (int y = 1; y <= halfRows; y ++) {
            for (int x = 1; x <= halfColumns; x ++) {
                int i = y * pw + x;
                gx[i] = p[i + 1] - p[i - 1];
                gy[i] = p[i + pw] - p[i - pw];
            }
        }
        for (int y = 1; y <= halfRows; y ++) {
            for (int x = 1; x <= halfColumns; x ++) {
                int i = y * pw + x;
                for (int j = -1; j <= 1; j ++) {
                    for (int k = -1; k <= 1; k ++) {
                        int n = i + j * pw + k;
                        t[0][i] += gx[n] * gx[n];
                        t[1][i] += gy[n] * gy[n];
                        t[2][i] += gx[n] * gy[n];
                    }
                }
            }
        }
        return t;
    }

    /** Quantised direction (0..3, see DX/DY) of an orientation byte. */
    private static int direction(int angle) {
        return ((angle + 32) >> 6) & 3;
    }

    /** Half-size buffer into a padded one of row pitch pw, border cells repeated. */
    private int[] pad(int[] a, int pw) {
        int[] p = new int[pw * (halfRows + 2)];
        for (int y = 0; y < halfRows; y ++)
            System.arraycopy(a, y * halfColumns, p, (y + 1) * pw + 1, halfColumns);
        repad(p, pw);
        return p;
    }

    private int[] unpad(int[] p, int pw) {
        int[] a = new int[halfRows * halfColumns];
        for (int y = 0; y < halfRows; y ++)
            System.arraycopy(p, (y + 1) * pw + 1, a, y * halfColumns, halfColumns);
        return a;
    }

    /** Border cells of a padded buffer from their nearest inner cell. */
    private void repad(int[] p, int pw) {
        for (int y = 1; y <= halfRows; y ++) {
            p[y * pw] = p[y * pw + 1];
            p[y * pw + halfColumns + 1] = p[y * pw + halfColumns];
        }
        System.arraycopy(p, pw, p, 0, pw);
        System.arraycopy(p, halfRows * pw, p, (halfRows + 1) * pw, pw);
    }

    /** Bilinear expansion of a half-size buffer to the full frame, through the index table. */
    private int[] expand(int[] a) {
        int[] t = i32(indexTable);
        int[] r = new int[rows * columns];
        for (int y = 0; y < rows; y ++) {
            int y0 = Math.min(t[y] >> 2, halfRows - 1), y1 = Math.min(y0 + 1, halfRows - 1), wy = t[y] & 3;
            for (int x = 0; x < columns; x ++) {
                int x0 = Math.min(t[x] >> 2, halfColumns - 1), x1 = Math.min(x0 + 1, halfColumns - 1);
                int wx = t[x] & 3;
                int top = a[y0 * halfColumns + x0] * (4 - wx) + a[y0 * halfColumns + x1] * wx;
                int bottom = a[y1 * halfColumns + x0] * (4 - wx) + a[y1 * halfColumns + x1] * wx;
                r[y * columns + x] = (top * (4 - wy) + bottom * wy + 8) >> 4;
            }
        }
        return r;
    }

    private static int[] u8(Allocation a) {
        byte[] b = new byte[a.getType().getCount()];
        a.copyTo(b);
        int[] v = new int[b.length];
        for (int i = 0; i < b.length; i ++) v[i] = b[i] & 0xFF;
        return v;
    }

    private static int[] u16(Allocation a) {
        int[] v = i16(a);
        for (int i = 0; i < v.length; i ++) v[i] &= 0xFFFF;
        return v;
    }

    private static int[] i16(Allocation a) {
        short[] s = new short[a.getType().getCount()];
        a.copyTo(s);
        int[] v = new int[s.length];
        for (int i = 0; i < s.length; i ++) v[i] = s[i];
        return v;
    }

    private static int[] i32(Allocation a) {
        int[] v = new int[a.getType().getCount()];
        a.copyTo(v);
        return v;
    }

    private static void putU8(Allocation a, int[] v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i ++) b[i] = (byte) Math.max(0, Math.min(255, v[i]));
        a.copyFrom(b);
    }

    private static void putU16(Allocation a, int[] v) {
        short[] s = new short[v.length];
        for (int i = 0; i < v.length; i ++) s[i] = (short) Math.max(0, Math.min(65535, v[i]));
        a.copyFrom(s);
    }

    private static void putI16(Allocation a, int[] v) {
        short[] s = new short[v.length];
        for (int i = 0; i < v.length; i ++) s[i] = (short) Math.max(-32768, Math.min(32767, v[i]));
        a.copyFrom(s);
    }

    private static void putI32(Allocation a, int[] v) {
        a.copyFrom(v);
    }
}
