/*
 * Runs a fixed RenderScript enhancement pipeline over one-byte-per-pixel frames through a lazily
 * created singleton. init must supply the RenderScript context and EnhanceKernels before the first
 * non-zero-level call, because allocation and every stage use them. At level 0, enhance returns
 * the input untouched. Otherwise it sizes the allocations to the frame, uploads the pixels, runs
 * EnhanceTask in the background while blocking on its result, and returns a copy of the rendered
 * outputBuffer. The task binds all allocations and the level's tuning values onto the shared
 * kernels object, then launches the stages in a set order.
 */
package com.mimero.probe;

import android.os.AsyncTask;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Enhances images.
 */
public class ImageEnhancer {

    /**
     * Shared by every instance and task. It is set only by init, so it is null until init runs.
     */
    private static EnhanceKernels kernels;                          // 图像处理类

    /**
     * Each rendered outputBuffer is appended here by the task as the array itself, not a copy, and
     * nothing in this class removes entries.
     */
    public static List<byte[]> frames = new ArrayList<>();          // 处理完的图像

    /**
     * Static, so every instance and task uses the one context passed to init.
     */
    private static RenderScript renderScript = null;                // 定义RS(CPU, SIMD, GPU)的Context
    private static ImageEnhancer instance = null;                   // Singleton
    /**
     * The frame size the allocations were built for; allocateBuffers compares against it to decide
     * whether to rebuild them.
     */
    private int columns;
    private int rows;

    private CurveLut lut;                                           // 密度响应曲线
    private int level;                                              // 图像增强等级（0为不处理）

    private Allocation inputFrame;                                  // RS: 输入图像Buffer
    private Allocation outputFrame;                                 // RS: 输出图像Buffer
    private Allocation indexTable;                                  // RS: 索引Table Buffer

    private Allocation halfFrameA;                                  // RS: 处理图像Buffer (U8)
    private Allocation halfFrameB;                                  // RS: 处理图像Buffer (U8)
    private Allocation halfFrameC;                                  // RS: 处理图像Buffer (U16)
    private Allocation halfFrameD;                                  // RS: 处理图像Buffer (U8)
    private Allocation halfFrameE;                                  // RS: 处理图像Buffer (U8)
    private Allocation tempData;                                    // RS: 临时Buffer (I32)
    private Allocation halfFrameF;                                  // RS: 处理图像Buffer (U8)
    private Allocation halfFrameG;                                  // RS: 处理图像Buffer (U8)
    private Allocation halfFrameH;                                  // RS: 处理图像Buffer (U8)
    private Allocation halfFrameI;                                  // RS: 处理图像Buffer (U8)
    private Allocation halfFrameJ;                                  // RS: 处理图像Buffer (U8)
    private Allocation halfFrameK;                                  // RS: 处理图像Buffer (U16)
    private Allocation halfU16Work1;                                // RS: 处理图像Buffer (U16)
    private Allocation halfU16Work2;                                // RS: 处理图像Buffer (U16)
    private Allocation halfU8Work1;                                 // RS: 处理图像Buffer (U8)
    private Allocation halfU8Work2;                                 // RS: 处理图像Buffer (U8)
    private Allocation halfU8Work3;                                 // RS: 处理图像Buffer (U8)
    private Allocation halfU8Work4;                                 // RS: 处理图像Buffer (U8)
    private Allocation halfU8Work5;                                 // RS: 处理图像Buffer (U8)
    private Allocation halfU8Work6;                                 // RS: 处理图像Buffer (U8)
    private Allocation paddedU8Work1;                               // RS: 处理图像Buffer (U8)
    private Allocation paddedU8Work2;                               // RS: 处理图像Buffer (U8)
    private Allocation paddedU8Work3;                               // RS: 处理图像Buffer (U8)
    private Allocation paddedU8Work4;                               // RS: 处理图像Buffer (U8)
    private Allocation paddedU8Work5;                               // RS: 处理图像Buffer (U8)
    private Allocation paddedU8Work6;                               // RS: 处理图像Buffer (U8)
    private Allocation halfU8Work7;                                 // RS: 处理图像Buffer (U8)
    private Allocation floatWork;                                   // RS: 处理图像Buffer (F32)
    private Allocation halfI16Work1;                                // RS: 处理图像Buffer (I16)
    private Allocation halfI16Work2;                                // RS: 处理图像Buffer (I16)
    private Allocation paddedI16Work1;                              // RS: 处理图像Buffer (I16)
    private Allocation paddedI16Work3;                              // RS: 处理图像Buffer (I16)
    private Allocation paddedI16Work4;                              // RS: 处理图像Buffer (I16)
    private Allocation paddedI16Work5;                              // RS: 处理图像Buffer (I16)
    private Allocation orientMatrix;                                // RS: 处理图像Buffer (I16)
    private Allocation halfI32Work;                                 // RS: 处理图像Buffer (I32)
    private Allocation featureSharpExp;                             // RS: 处理图像Buffer (I32)
    private Allocation featureSmoothExp;                            // RS: 处理图像Buffer (U8)

    /**
     * Sized rows*columns at one byte per pixel, and reused in place for as long as the frame size
     * stays the same.
     */
    private byte[] outputBuffer;                                    // 输出图像Buffer

    /**
     * The last rendered frame, set by the task to outputBuffer itself, so it changes when the next
     * same-sized frame is rendered.
     */
    public byte[] output;



    /**
     * Creation is synchronized so concurrent first calls share one instance. That instance starts
     * at level 0 and passes frames through unchanged until setLevel is called.
     */
    public static synchronized ImageEnhancer getInstance() {
        if (instance == null) {
            instance = new ImageEnhancer();
            instance.resetLevel();
        }

        assert instance != null;

        return instance;
    }



    /**
     * 根据图像的尺寸生成图像处理Buffer
     * @param rows 纵向pixel数
     * @param columns 横向pixel数
     */
    private void allocateBuffers(int rows, int columns) {
        // Rebuilds only on the first call or when either dimension changes, so same-sized frames
        // reuse every allocation and the same outputBuffer array.
        if(inputFrame == null || this.rows != rows || this.columns != columns) {
            // 设置固定尺寸
            this.rows = rows;
            this.columns = columns;
            // 隐射到ARM可处理的一维数组
            outputBuffer = new byte[rows*columns];
            // RS: 索引表Buffer
            Type ti32 = Type.createX(renderScript, Element.I32(renderScript), 2048);
            // The index table and the curve lookup both have 2048 entries whatever the frame size.
            indexTable = Allocation.createTyped(renderScript, ti32);
            // The lookup is built on the same context and recreated with the other buffers on
            // every size change, although its size does not depend on the frame.
            lut = CurveLut.create(renderScript, 2048);
            // RS: 修复图像Buffer
            Type uChar = Type.createXY(renderScript, Element.U8(renderScript), this.columns, this.rows);
            inputFrame = Allocation.createTyped(renderScript, uChar);
            outputFrame = Allocation.createTyped(renderScript, uChar);
            // RS: 缩略图图像Buffer
            uChar = Type.createXY(renderScript, Element.U8(renderScript), this.columns/2, this.rows/2);
            // Half-size buffers use integer division, e.g. a 641x481 frame gives 320x240, so an
            // odd final column or row has no half-size counterpart.
            halfFrameA = Allocation.createTyped(renderScript, uChar);
            halfFrameB = Allocation.createTyped(renderScript, uChar);
            // RS: 缩略图图像Buffer
            Type unsignedShort = Type.createXY(renderScript, Element.U16(renderScript), this.columns/2, this.rows/2);
            halfFrameC = Allocation.createTyped(renderScript, unsignedShort);
            // RS: 缩略图图像Buffer
            Type fl32 = Type.createXY(renderScript, Element.F32(renderScript), this.columns/2, this.rows/2);
            floatWork = Allocation.createTyped(renderScript, fl32);
            // RS: 缩略图图像Buffer
            halfFrameD = Allocation.createTyped(renderScript, halfFrameA.getType());
            halfFrameE = Allocation.createTyped(renderScript, halfFrameD.getType());
            // RS: 缩略图图像Buffer
            ti32 = Type.createXY(renderScript, Element.I32(renderScript), this.columns/2, this.rows/2);
            tempData = Allocation.createTyped(renderScript, ti32);
            // RS: 缩略图图像Buffer
            Log.d("ENH", "mTempData.stride=" + tempData.getStride());
            halfFrameF = Allocation.createTyped(renderScript, halfFrameD.getType());
            halfFrameG = Allocation.createTyped(renderScript, halfFrameF.getType());
            halfFrameH = Allocation.createTyped(renderScript, halfFrameG.getType());
            // RS: 缩略图图像Buffer
            halfFrameI = Allocation.createTyped(renderScript, uChar);
            halfFrameJ = Allocation.createTyped(renderScript, uChar);
            // RS: 缩略图图像Buffer
            halfFrameK = Allocation.createTyped(renderScript, unsignedShort);
            // RS: 缩略图图像Buffer
            halfU16Work1 = Allocation.createTyped(renderScript, unsignedShort);
            // RS: 缩略图图像Buffer
            halfU16Work2 = Allocation.createTyped(renderScript, unsignedShort);
            // RS: 缩略图图像Buffer
            halfU8Work1 = Allocation.createTyped(renderScript, uChar);
            halfU8Work2 = Allocation.createTyped(renderScript, uChar);
            halfU8Work3 = Allocation.createTyped(renderScript, uChar);
            halfU8Work4 = Allocation.createTyped(renderScript, uChar);
            halfU8Work5 = Allocation.createTyped(renderScript, uChar);
            halfU8Work6 = Allocation.createTyped(renderScript, uChar);
            // RS: 缩略图图像Buffer

            Type uparam = Type.createXY(renderScript, Element.U8(renderScript), this.columns/2 + 2, this.rows/2 + 2);
            paddedU8Work1 = Allocation.createTyped(renderScript, uparam);
            paddedU8Work2 = Allocation.createTyped(renderScript, uparam);
            Log.d("ENH-size", "Stribe: " + paddedU8Work2.getStride());
            paddedU8Work3 = Allocation.createTyped(renderScript, uparam);
            paddedU8Work4 = Allocation.createTyped(renderScript, uparam);
            paddedU8Work5 = Allocation.createTyped(renderScript, uparam);
            paddedU8Work6 = Allocation.createTyped(renderScript, uparam);
            // RS: 缩略图图像Buffer
            halfU8Work7 = Allocation.createTyped(renderScript, uChar);
            // RS: 缩略图图像Buffer
            Type i16 = Type.createXY(renderScript, Element.I16(renderScript), this.columns/2, this.rows/2);
            halfI16Work1 = Allocation.createTyped(renderScript, i16);
            halfI16Work2 = Allocation.createTyped(renderScript, i16);
            // RS: 缩略图图像Buffer

            Type i16param = Type.createXY(renderScript, Element.I16(renderScript), this.columns/2 + 2, this.rows/2 + 2);
            paddedI16Work1 = Allocation.createTyped(renderScript, i16param);
            orientMatrix = Allocation.createTyped(renderScript, i16param);
            paddedI16Work3 = Allocation.createTyped(renderScript, i16param);
            paddedI16Work4 = Allocation.createTyped(renderScript, i16param);
            paddedI16Work5 = Allocation.createTyped(renderScript, i16param);
            // RS: 缩略图图像Buffer
            Type i32 = Type.createXY(renderScript, Element.I32(renderScript), this.columns/2, this.rows/2);
            halfI32Work = Allocation.createTyped(renderScript, i32);
            // RS: 缩略图图像Buffer
            Type tempi32part = Type.createXY(renderScript, Element.I32(renderScript), this.columns, this.rows);
            Type tempu8part = Type.createXY(renderScript, Element.U8(renderScript), this.columns, this.rows);
            featureSharpExp = Allocation.createTyped(renderScript, tempi32part);
            featureSmoothExp = Allocation.createTyped(renderScript, tempu8part);
            Log.d("AAA", "mFeaSharpExp: " + featureSharpExp.getStride());
            Log.d("AAA", "mFeaSmthExp: " + featureSmoothExp.getStride());
            Log.d("AAA", "m_nExpanStride_short: " + paddedI16Work1.getStride());
            Log.d("AAA", "mpOrientMatrix_short: " + orientMatrix.getStride());
        }

    }


    /**
     * 初始化
     * @param renderScript RS
     * @param kernels 处理用工具类
     */
    public static void init(RenderScript renderScript, EnhanceKernels kernels) {
        // Only stores references and makes no buffers, so it may come before or after getInstance,
        // but it must precede the first enhance at a non-zero level.
        ImageEnhancer.renderScript = renderScript;
        ImageEnhancer.kernels = kernels;
    }


    /**
     * 重置图像处理Level
     */
    private void resetLevel() {
        level = 0;
    }

    /**
     * 设置图像处理Level
     * @param level 图像处理level
     */
    public void setLevel(int level) {
        // Takes effect on the next enhance. Level 0 skips processing, levels 2, 3 and 4 choose
        // their own tuning, and any other value uses the default branch in runPipeline.
        this.level = level;
    }


    /**
     * 图像处理
     * @param data 处理对象Buffer
     * @param rows Buffer纵像素数
     * @param columns Buffer横像素数
     * @return 处理完的Buffer
     */
    public byte[] enhance(byte[] data, int rows, int columns) {
        // Level 0 hands back the caller's own array rather than a copy and touches no allocation,
        // so init is not needed for it.
        if(this.level == 0) {
            Log.d("ENH", "No Image Enhance");
        }
        else {
            // Past this point, data is read as rows*columns one-byte pixels, row by row, into the
            // full-size input allocation. allocateBuffers has just matched the buffers to that
            // size.
            Log.d("ENH", "Image Enhance Start...");
            // 生成Buffer
            allocateBuffers(rows, columns);
            // RS: 修复图像Buffer
            inputFrame.copy2DRangeFrom(0, 0, this.columns, this.rows, data);

            // Start Enhance Kernels
            kernels.setInputFrame(inputFrame);
            // The task gets the stored size, which equals the arguments after allocateBuffers, so
            // its kernel dimensions match the allocations just built.
            EnhanceTask et = new EnhanceTask();
            et.rows = this.rows;
            et.columns = this.columns;
            try {
                // Passing an Integer[] as the raw varargs array keeps its runtime type, which is
                // what lets doInBackground cast it back to Integer[].
                et.execute(new Integer[]{this.level});
                // Blocks the calling thread until runPipeline finishes, so outputBuffer is
                // complete before it is copied below. The returned value is discarded.
                et.get();
                Log.d("ENH", "Image Enhance Yet.");
            }
            catch (Exception ex) {
                // outputBuffer holds no result for this frame, so the frame goes on unenhanced.
                Log.d("ENH", "Image Enhance Exception.");
                return data;
            }

            // Result
            data = new byte[outputBuffer.length];
            System.arraycopy(outputBuffer, 0, data, 0, outputBuffer.length);
        }

        return data;
    }


    /**
     * 图像处理线程内部类
     */
    private class EnhanceTask extends AsyncTask {
        /**
         * The task is a raw AsyncTask created fresh per frame, since an AsyncTask instance can
         * only be executed once. enhance sets these sizes before execute; they drive the kernel
         * dimensions and the final copy-out.
         */
        public int rows;
        public int columns;

        /**
         * 图像处理
         * @param params 图像增强等级
         * @return 0
         */
        protected Integer runPipeline(Integer... params) {
            // 【退化参数】
            kernels.setRows(rows);
            kernels.setColumns(columns);
            // Half sizes use the same integer division as allocateBuffers, so they agree with the
            // half-size allocations.
            kernels.setHalfRows(rows / 2);
            kernels.setHalfColumns(columns / 2);
            // Levels 2, 3 and 4 raise the enhance and smooth bounds step by step, e.g. enhance 25
            // to 35 at level 2 and 45 to 55 at level 4. Every other level takes the last branch
            // with 20 to 30, and the blend weight is 20 in all cases.
            if (params[0] == 2) {
                kernels.setEnhanceLow(25);
                kernels.setEnhanceHigh(35);
                kernels.setSmoothLow(20);
                kernels.setSmoothHigh(30);
                kernels.setBlendWeight(20);
            } else if (params[0] == 3) {
                kernels.setEnhanceLow(35);
                kernels.setEnhanceHigh(45);
                kernels.setSmoothLow(30);
                kernels.setSmoothHigh(40);
                kernels.setBlendWeight(20);
            }
            else if (params[0] == 4) {
                kernels.setEnhanceLow(45);
                kernels.setEnhanceHigh(55);
                kernels.setSmoothLow(35);
                kernels.setSmoothHigh(45);
                kernels.setBlendWeight(20);
            }
            else {
                kernels.setEnhanceLow(20);
                kernels.setEnhanceHigh(30);
                kernels.setSmoothLow(15);
                kernels.setSmoothHigh(25);
                kernels.setBlendWeight(20);
            }

            // 【资源】（写入Kernel）
            kernels.setLut(lut);
            // Every allocation is rebound on each run, so buffers replaced by allocateBuffers
            // after a size change reach the kernels before any stage is launched.
            kernels.setIndexTable(indexTable);
            kernels.setHalfFrameA(halfFrameA);
            kernels.setHalfFrameB(halfFrameB);
            kernels.setFloatWork(floatWork);
            kernels.setHalfFrameC(halfFrameC);
            kernels.setHalfFrameD(halfFrameD);
            kernels.setHalfFrameE(halfFrameE);
            kernels.setTempData(tempData);
            kernels.setHalfFrameF(halfFrameF);
            kernels.setHalfFrameG(halfFrameG);
            kernels.setHalfFrameH(halfFrameH);
            kernels.setHalfFrameI(halfFrameI);
            kernels.setHalfFrameJ(halfFrameJ);
            kernels.setHalfFrameK(halfFrameK);
            kernels.setHalfU16Work1(halfU16Work1);
            kernels.setHalfU16Work2(halfU16Work2);
            kernels.setHalfU8Work1(halfU8Work1);
            kernels.setHalfU8Work2(halfU8Work2);
            kernels.setHalfU8Work3(halfU8Work3);
            kernels.setHalfU8Work4(halfU8Work4);
            kernels.setHalfU8Work5(halfU8Work5);
            kernels.setHalfU8Work6(halfU8Work6);
            // Strides come from getStride in bytes and can be wider than the width times the
            // element size. All padded U8 buffers share one type, and so do all padded I16
            // buffers, so one stride per element type covers each group.
            kernels.setPaddedU8Stride((int) paddedU8Work2.getStride());
            kernels.setPaddedU8Work1(paddedU8Work1);
            kernels.setPaddedU8Work2(paddedU8Work2);
            kernels.setPaddedU8Work3(paddedU8Work3);
            kernels.setPaddedU8Work4(paddedU8Work4);
            kernels.setPaddedU8Work5(paddedU8Work5);
            kernels.setPaddedU8Work6(paddedU8Work6);
            kernels.setHalfU8Work7(halfU8Work7);
            kernels.setPaddedI16Stride((int) paddedI16Work1.getStride());
            kernels.setHalfI16Work1(halfI16Work1);
            kernels.setHalfI16Work2(halfI16Work2);
            kernels.setPaddedI16Work1(paddedI16Work1);
            kernels.setOrientMatrix(orientMatrix);
            kernels.setPaddedI16Work3(paddedI16Work3);
            kernels.setPaddedI16Work4(paddedI16Work4);
            kernels.setPaddedI16Work5(paddedI16Work5);
            kernels.setHalfI32Work(halfI32Work);
            kernels.setFeatureSmoothExp(featureSmoothExp);
            kernels.setFeatureSharpExp(featureSharpExp);

            // 【图像处理】
            // Downsample
            kernels.resetState();
            // Each stage begins with its reset or prepare calls before its kernel launches, and
            // the stages run strictly in this order on the shared kernels object.
            kernels.prepareDownsample();
            kernels.downsample(halfFrameA, halfFrameA);
            kernels.smoothHalf(halfFrameA, halfFrameB);
            kernels.convertToU16(halfFrameB, halfFrameC);

            // Detect Overexposure
            kernels.resetExposureStats();
            kernels.prepareExposureCheck();
            kernels.detectOverexposure(halfFrameC, halfFrameD);

            // Merge
            kernels.resetMerge();
            kernels.prepareMergeWeights();
            kernels.prepareMergeMask();
            kernels.prepareMergeBlend();
            kernels.prepareMergeIterations();
            // The iteration counts are fixed. Each pass calls its begin method before the iterate
            // kernel.
            for (int i = 0; i < 15; i ++) {
                kernels.beginMergeIteration();
                kernels.mergeIterate(halfFrameH, halfFrameH);
            }
            kernels.prepareRefine();
            for (int i = 0; i < 12; i ++) {
                kernels.beginRefineIteration();
                kernels.refineIterate(halfFrameJ, halfFrameI);
            }
            kernels.convertRefined(halfFrameI, halfFrameK);

            // Get Gradient
            kernels.computeGradient(halfFrameA, halfU8Work1);
            kernels.filterGradient(halfU8Work1, halfU8Work2);
            kernels.prepareGradient();
            kernels.computeGradientThreshold();
            kernels.gradientFeature(halfFrameJ, halfU8Work4);
            kernels.finishGradient();

            // Get Feature Of Smoothed Image
            kernels.gradientFeature(halfFrameJ, halfU8Work4);
            kernels.prepareSmoothFeature();
            for (int i = 0; i < 10; i ++) {
                kernels.beginSmoothFeatureIteration();
                kernels.smoothFeatureIterate(halfFrameJ, halfU8Work5);
            }
            kernels.finishSmoothFeature();
            kernels.prepareOrientation();
            kernels.padFrame(paddedU8Work2, paddedU8Work2);
            kernels.computeOrientation(paddedU8Work2, paddedU8Work3);
            kernels.computeCoherence(paddedU8Work2, paddedU8Work4);
            kernels.prepareEdgeFilter();
            for (int i = 0; i < 5; i ++) {
                kernels.beginEdgeFilterIteration();
                kernels.edgeFilterIterate(paddedU8Work5, paddedU8Work6);
            }
            kernels.normalizeFeature(halfU8Work7, halfU8Work7);
            kernels.convertFeatureToI16(halfU8Work7, halfI16Work1);
            kernels.padI16(paddedI16Work1, paddedI16Work1);

            // Get Feature Of High Intensity Image
            kernels.computeOrientMatrix(paddedU8Work2, orientMatrix);
            kernels.computeHighIntensity(paddedU8Work2, paddedI16Work3);
            kernels.prepareHighIntensityFeature();
            for (int i = 0; i < 5; i ++) {
                kernels.beginHighIntensityIteration();
                kernels.highIntensityIterate(paddedI16Work5, paddedI16Work4);
            }
            kernels.normalizeHighIntensity(halfI16Work2, halfI16Work2);
            kernels.combineFeatures(halfU8Work7, halfI32Work);

            // Both full-size feature buffers are filled before renderOutput is launched over
            // inputFrame into outputFrame.
            kernels.expandSmoothFeature(featureSmoothExp, featureSmoothExp);
            kernels.expandSharpFeature(featureSharpExp, featureSharpExp);
            kernels.prepareOutput();
            kernels.renderOutput(inputFrame, outputFrame);

            // 【画像出力】（从Kernel读取）
            outputFrame.copy2DRangeTo(0, 0, columns, rows, outputBuffer);

            // outputBuffer holds exactly rows*columns bytes, so the copy above fills it with the
            // whole frame. The list and output then both get this same array.
            frames.add(outputBuffer);
            ImageEnhancer.this.output = outputBuffer;

            // The value is unused; enhance only waits on get and then reads outputBuffer.
            return 0;
        }

        /**
         * 内部类AsyncTask的执行动作
         * @param objects 需要处理的对象
         * @return 处理完的对象
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because enhance passes an Integer[] array. An Object[] built from
            // separate arguments would raise ClassCastException here.
            return runPipeline((Integer[])objects);
        }

    }

}
