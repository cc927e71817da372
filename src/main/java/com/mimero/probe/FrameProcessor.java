/*
 * Turns probe data chunks into display frames and keeps two packed parameter blocks, mode and bd,
 * that are sent back to the probe. Each setter clamps or checks its input, stores a byte in
 * `modeParams` or `bdParams`, raises that block's dirty flag and copies the value into the
 * `DopplerConfig` returned by `getControl`. `buildCommand` adds a header packet for a dirty block
 * when the sequence number is a multiple of 10, then clears the flag. `handleData` waits until
 * `params` reports a full frame and builds a frame object for the current state. It filters and
 * stretches the extra data, enhances the main image and passes the result to `callback`.
 */
package com.mimero.probe;

import android.util.Log;

public class FrameProcessor extends ImagingSettings {
    /**
     * Packed values for the 32-byte packet from `buildHeaderA`; changed only through the mode
     * setters so that `modeDirty` follows every change.
     */
    protected ModeParams modeParams = new ModeParams();
    /**
     * Packed values for the 16-byte packet from `buildHeaderB`; `bdDirty` tracks its changes.
     */
    protected BdParams bdParams = new BdParams();
    /**
     * Set by every mode setter and cleared by `buildHeaderA` once the packet is built, so each
     * change is sent once.
     */
    protected boolean modeDirty;
    protected boolean bdDirty;
    /**
     * 0 in state 5 and 1 in state 6; `setState` passes it to `setAux` as the tx state byte.
     */
    protected int subMode;
    /**
     * Written by `setState`: 0 for states 0 and 1, 2 for states 5 and 6, and 3 for state 7.
     */
    protected int phase;

    @Override
    public int getState() {
        return state;
    }

    /**
     * Reverses `signOf`: code 0 gives -7 and code 1 gives 7, and any other code (2, for zero)
     * gives 0. A stored steer of -3 therefore reads back as -7.
     */
    protected int encodeSign(byte value) {
        switch (value) {
            case 0: return -7;
            case 1: return 7;
            default: return 0;
        }
    }

    @Override
    public void setState(int mode) {
        // States 2 to 4 and unknown values fall into the empty branch, so `state` stays as it was.
        // States 5 and 6 turn harmonic off and send `subMode` as the tx state. State 7 turns
        // harmonic off but leaves the tx state unchanged.
        switch (mode) {
            case 0:
            case 1:
                state = mode;
                phase = 0;
                break;
            case 2:
            case 3:
            case 4:
            default:
                break;
            case 5:
                state = mode;
                phase = 2;
                subMode = 0;
                setHarmonic(false);
                setAux(subMode);
                break;
            case 6:
                state = mode;
                phase = 2;
                subMode = 1;
                setHarmonic(false);
                setAux(subMode);
                break;
            case 7:
                state = mode;
                phase = 3;
                setHarmonic(false);
                break;
        }
    }

    /**
     * `startRel` is clamped to 20..sampleCount-17, and then the whole call is dropped if `endRel`
     * is above sampleCount/3 or the window reaches the last 16 samples. Example with sampleCount
     * 512: `startRel` 10 becomes 20 and `endRel` 100 passes, since 100 ≤ 170 and 120 < 496. The
     * stored bytes are then 20/2-2 = 8 and 100/2+4 = 54.
     */
    public void setWindow(int startRel, int endRel) {
        if (startRel < 20) {
            startRel = 20;
        } else if (startRel >= config.settings.sampleCount - 16) {
            startRel = config.settings.sampleCount - 16 - 1;
        }
        if (endRel > config.settings.sampleCount / 3 || startRel + endRel >= config.settings.sampleCount - 16) {
            return;
        }
        // Halving drops the low bit, so an odd start such as 21 is stored as 8 and reads back from
        // `getWindowStart` as 20.
        modeParams.startDepth = (byte) (0xff & (startRel / 2 - 2));
        modeParams.windowEnd = (byte) (0xff & (endRel / 2 + 4));
        modeDirty = true;
        // Moving the window also replaces the colour gain with the index of the depth entry
        // nearest the window middle.
        int closest = findNearestIndex(startRel, endRel);
        setGain2(closest);
        // The control keeps the clamped request and not the even value that the packed bytes round
        // it to.
        getControl().setWindowStart(startRel);
        getControl().setWindowLength(endRel);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        super.onConnectionChanged(connected);
        if (!connected) {
            return;
        }
        DopplerConfig config = getControl();
        int windowStart = config.getWindowStart();
        int windowLen = config.getWindowLength();
        int rangeStart = config.getRangeStart();
        int rangeEnd = config.getRangeEnd();
        int filter = config.getFilter();
        int steer = config.getSteer();
        int gainVal = config.getColorGain();
        // `setWindow` and `setFocusRange` each overwrite a value (colour gain and bd frequency),
        // so the saved gain and frequency are reapplied after them, at the end of each group.
        setWindow(windowStart, windowLen);
        setRange(rangeStart, rangeEnd);
        setFilter(filter);
        setSteer(steer);
        setGain2(gainVal);
        int bdFocusPos = config.getBdFocusPos();
        int bdBandwidth = config.getBdBandwidth();
        int bdStartDepth = config.getBdStartDepth();
        int bdSteer = config.getBdSteer();
        int pwGain = config.getPwGain();
        int bdAngle = config.getBdAngle();
        int bdGain = config.getBdGain();
        int bdFrequency = config.getBdFrequency();
        Log.d("TTT", "get BDFocusPos: " + bdFrequency);
        setFocusRange(bdFocusPos, bdBandwidth);
        setBdSteer(bdSteer);
        setStartDepth(bdStartDepth);
        setPwGain(pwGain);
        setBdAngle(bdAngle);
        setBdGain(bdGain);
        setBdFrequency(bdFrequency);
        Log.d("TTT", "BD_Focus: ----- " + bdFrequency);
    }

    @Override
    public void handleData(byte[] data) {
        if (isFrozen()) {
            return;
        }
        int flags = params.append(data);
        if (flags < 2) {
            return;
        }
        byte[] enhanced = params.getFrame();
        byte[] rfData = params.getRawExtraFrame();
        int mode = getState();
        // Audio plays only while frames arrive in state 7; a frame in any other state stops it.
        if (mode == 7) {
            AudioPlayer.getInstance().setPlaying(true);
        } else {
            AudioPlayer.getInstance().setPlaying(false);
        }
        ScanFrame frameObj;
        if (mode != 0 && mode != 1) {
            if (flags == 2) {
                return;
            }
            // State 5 median-filters the 16 extra rows over the window columns (end inclusive) and
            // then stretches them to the rows listed in the range table.
            if (mode == 5) {
                RfFrame rfFrame = new RfFrame();
                frameObj = rfFrame;
                RfFrame.RfFrameData rfData2 = new RfFrame.RfFrameData();
                rfData2.startLine = getWindowStart();
                rfData2.endLine = getWindowStart() + getWindowLength();
                rfData2.image = medianFilter(rfData, 16, rfData2.startLine, rfData2.endLine);
                rfData2.steer = getSteer();
                rfData2.rangeTable = getRangeTable();
                rfData2.filter = getFilter();
                rfData2.gain = getGain();
                rfData2.rangeStart = getRangeStart();
                rfData2.rangeEnd = getRangeEnd();
                rfData2.filteredImage = interpolateLines(rfData2.image, rfData2.rangeTable,
                    rfData2.startLine, rfData2.endLine);
                rfFrame.frame = rfData2;
            } else if (mode == 6) {
                SpectrumData spectrumFrame = new SpectrumData();
                frameObj = spectrumFrame;
                SpectrumData.SpectrumHeader header = new SpectrumData.SpectrumHeader();
                header.startIndex = getWindowStart();
                header.endIndex = getWindowStart() + getWindowLength();
                byte[] spectrumData = medianFilterUnsigned(rfData, 16,
                    header.startIndex, header.endIndex);
                Log.d("RRR", "MODE_PDI");
                header.payload = spectrumData;
                header.steer = getSteer();
                header.peaks = getRangeTable();
                header.gain = getFilter();
                header.channel = getGain();
                header.rangeStart = getRangeStart();
                header.rangeEnd = getRangeEnd();
                header.rawBytes = interpolateLinesAverage(spectrumData, header.peaks,
                    header.startIndex, header.endIndex);
                spectrumFrame.info = header;
            } else {
                // Any state other than 0, 1, 5, 6 and 7 drops the frame here.
                if (mode != 7) {
                    return;
                }
                AudioFrame audioFrame = new AudioFrame();
                frameObj = audioFrame;
                byte[] dopplerData = params.getRawExtraFrame();
                AudioFrame.ModeSevenFrameData modeSevenFrameData = new AudioFrame.ModeSevenFrameData();
                // The extra frame is split into a 4096-byte header and 12288 audio bytes, so it
                // must hold at least 16384 bytes or `arraycopy` throws
                // `IndexOutOfBoundsException`.
                byte[] header = new byte[4096];
                System.arraycopy(dopplerData, 0, header, 0, 4096);
                modeSevenFrameData.setHeader(header);
                int depthIndex = getDepthLevel();
                // The frame size comes from the `prfs` entry for the current depth level, and the
                // baseline is half of it (a size of 64 gives 32).
                int frameSize = getControl().dopplerConfig.prfs[depthIndex];
                modeSevenFrameData.frameSize = frameSize;
                byte[] audiodata = new byte[12288];
                System.arraycopy(dopplerData, 4096, audiodata, 0, 12288);
                // The shared buffer is told the frame size before rows are pushed, because it uses
                // that size to arrange the audio rows.
                ScanlineBuffer buffer = ScanlineBuffer.getInstance();
                buffer.setFrameSize(frameSize);
                modeSevenFrameData.spectrum = buffer.pushRows(audiodata);
                modeSevenFrameData.baseline = frameSize / 2;
                modeSevenFrameData.amplitudeRange = 128;
                modeSevenFrameData.windowStart = getBdWindow();
                modeSevenFrameData.windowLength = getBdScale();
                modeSevenFrameData.windowEnd = modeSevenFrameData.windowStart + modeSevenFrameData.windowLength;
                modeSevenFrameData.startDepth = getBdStartDepth();
                modeSevenFrameData.steer = getBdSteerIndex();
                modeSevenFrameData.angle = getBdAngle();
                modeSevenFrameData.pwGain = getPwGain();
                modeSevenFrameData.frequency = getBdFrequency();
                audioFrame.data = modeSevenFrameData;
            }
        } else {
            if (flags == 3) {
                return;
            }
            frameObj = new ScanFrame();
        }
        // These common fields and the enhanced main image are set for every frame type.
        frameObj.timestamp = params.timestamp;
        frameObj.header = this.config;
        frameObj.depthLevel = getDepthLevel();
        frameObj.gain = getProbeGain();
        frameObj.dr = getDr();
        frameObj.harmonic = isHarmonic();
        frameObj.focusPos = getFocusPos();
        frameObj.enhLevel = getEnhLevel();
        ImageEnhancer enhancer = ImageEnhancer.getInstance();
        enhancer.setLevel(frameObj.enhLevel);
        frameObj.payload = enhancer.enhance(enhanced, config.settings.lineCount, config.settings.sampleCount);
        BModeFrame bmodeFrame;
        // In state 1 the frame is wrapped with the strip of the chosen line, and a null wrapper drops
        // the frame.
        if (state == 1) {
            bmodeFrame = BModeFrame.convert(frameObj, getPosition());
            if (bmodeFrame != null && callback != null) {
                callback.sendData(bmodeFrame);
            }
        } else if (callback != null) {
            callback.sendData(frameObj);
        }
    }

    /**
     * Runs two passes of a 3×3 median over rows 0–15, every second column from `xStart` to `xEnd`,
     * with neighbours two columns apart. Each pass reads a snapshot in `result2`, so values
     * changed in a pass do not feed other points of that pass. Neighbours outside 0..rows-1 or the
     * column range are skipped, so edge points use fewer values.
     */
    protected byte[] medianFilter(byte[] data, int rows, int xStart, int xEnd) {
        int w = config.settings.sampleCount;
        byte[] input = new byte[data.length];
        byte[] result2 = new byte[data.length];
        System.arraycopy(data, 0, input, 0, data.length);
        int iteration = 0;
        while (iteration < 2) {
            System.arraycopy(input, 0, result2, 0, data.length);
            int x = 0;
            while (x < 16) {
                for (int xPos = xStart; xPos <= xEnd; xPos += 2) {
                    byte[] neighbors = new byte[49];
                    int neighborCount = 0;
                    int negCount = 0;
                    int yy = x - 1;
                    while (yy <= x + 1) {
                        if (yy >= 0 && yy < rows) {
                            for (int xx = xPos - 2; xx <= xPos + 2; xx += 2) {
                                if (xx >= xStart && xx <= xEnd) {
                                    neighbors[neighborCount] = result2[yy * w + xx];
                                    if (neighbors[neighborCount] < 0) {
                                        negCount++;
                                    }
                                    neighborCount++;
                                }
                            }
                        }
                        yy++;
                    }
                    for (int i = 0; i < neighborCount - 1; i++) {
                        for (int j = 0; j < (neighborCount - 1) - i; j++) {
                            if (neighbors[j] > neighbors[j + 1]) {
                                byte tmp = neighbors[j];
                                neighbors[j] = neighbors[j + 1];
                                neighbors[j + 1] = tmp;
                            }
                        }
                    }
                    // Negative values sort first, so the median is taken only from the larger sign
                    // group. With 9 values and 5 negatives, 5 ≥ 4 gives index 2, the middle of the
                    // negatives. With 2 negatives the index is (9-2)/2+2 = 5, the middle of the 7
                    // non-negative values.
                    int medianIdx = negCount;
                    byte medianVal;
                    if (medianIdx >= neighborCount / 2) {
                        medianVal = neighbors[medianIdx / 2];
                    } else {
                        medianVal = neighbors[(((neighborCount - medianIdx) / 2) + medianIdx)];
                    }
                    input[x * w + xPos] = medianVal;
                }
                x++;
            }
            iteration++;
        }
        return input;
    }

    /**
     * Expands 16 rows into the rangeTable[15]-rangeTable[0]+1 rows they cover, and returns a plain
     * copy when that span is 16 or fewer. `rangeIndices` must ascend, because `idx` and `idx1`
     * only move forward when `y` reaches the next entry.
     */
    protected byte[] interpolateLines(byte[] data, int[] rangeIndices, int xStart, int xEnd) {
        int xS = (xStart / 2) * 2;
        int xE = (xEnd / 2) * 2;
        int startLine = rangeIndices[0];
        int endLine = rangeIndices[15];
        int lineCount = (endLine - startLine) + 1;
        if (lineCount <= 16) {
            byte[] result = new byte[data.length];
            System.arraycopy(data, 0, result, 0, data.length);
            return result;
        }
        int w = config.settings.sampleCount;
        byte[] rowBuf = new byte[w];
        byte[] output = new byte[lineCount * w];
        int idx = 0;
        int idx1 = 1;
        for (int y = startLine; y <= endLine; y++) {
            if (y == rangeIndices[idx]) {
                System.arraycopy(data, idx * w, rowBuf, 0, w);
            } else if (y == rangeIndices[idx1]) {
                System.arraycopy(data, idx1 * w, rowBuf, 0, w);
                idx++;
                idx1++;
            } else {
                // Linear weights between the two listed rows: for entries 10 and 14, row 11 gets
                // w1 = 3/4 = 0.75 and w2 = 0.25.
                int range = rangeIndices[idx1] - rangeIndices[idx];
                float w1 = (float) (rangeIndices[idx1] - y) / range;
                float w2 = 1.0f - w1;
                for (int x = xS; x <= xE; x += 2) {
                    float v1 = data[idx * w + x] * w1;
                    float v2 = data[idx1 * w + x] * w2;
                    // The condition holds when the weighted values differ in sign or either one is
                    // zero. In that case the value with the larger magnitude is kept, so opposite
                    // signs are not summed toward zero; two values of the same sign are added.
                    if ((v1 <= 0.0f || v2 <= 0.0f) && (v1 >= 0.0f || v2 >= 0.0f)) {
                        if (Math.abs(v1) > Math.abs(v2)) {
                            rowBuf[x] = (byte) v1;
                        } else {
                            rowBuf[x] = (byte) v2;
                        }
                    } else {
                        rowBuf[x] = (byte) (v1 + v2);
                    }
                }
            }
            // Odd columns are filled from their even neighbours with the same sign rule, averaging
            // only when both share a sign. Columns outside xS..xE keep whatever the last copied
            // table row left in `rowBuf`.
            for (int x = xS + 1; x <= xE; x += 2) {
                byte left = rowBuf[x - 1];
                byte right = rowBuf[x + 1];
                if ((left <= 0 || right <= 0) && (left >= 0 || right >= 0)) {
                    if (Math.abs(left) > Math.abs(right)) {
                        rowBuf[x] = left;
                    } else {
                        rowBuf[x] = right;
                    }
                } else {
                    rowBuf[x] = (byte) ((left + right) / 2);
                }
            }
            System.arraycopy(rowBuf, 0, output, (y - startLine) * w, w);
        }
        return output;
    }

    public int getWindowStart() {
        // Reverses the packing in `setWindow`: ((byte + 2) × 2).
        return ((modeParams.startDepth & 0xFF) + 2) * 2;
    }

    /**
     * The target is the window middle (start plus half the length) times 780000 divided by the
     * sample rate of the current depth level. The result is the index of the nearest `depths`
     * entry. A tie keeps the earlier index, and a count of 0 returns 0.
     */
    protected int findNearestIndex(int startRel, int endRel) {
        int closestIdx = 0;
        float minDiff = 100000.0f;
        int depthIdx = getDepthLevel();
        float depth = 780000.0f / config.settings.getSampleRate(depthIdx);
        float targetDepth = ((endRel / 2) + startRel) * depth;
        int count = getControl().dopplerConfig.count;
        for (int i = 0; i < count; i++) {
            float diff = getControl().dopplerConfig.depths[i] - targetDepth;
            if (diff < 0.0f) {
                diff = -diff;
            }
            if (diff < minDiff) {
                minDiff = diff;
                closestIdx = i;
            }
        }
        return closestIdx;
    }

    public void setGain2(int val) {
        // Only the low byte goes into the header; the control receives the full value.
        modeParams.gain = (byte) (val & 0xFF);
        modeDirty = true;
        getControl().setColorGain(val);
    }

    @Override
    public void setLive(boolean running) {
        super.setLive(running);
        // Stopping live scan also stops audio, because no more state-7 frames will arrive to
        // change it.
        if (!running) {
            AudioPlayer.getInstance().setPlaying(false);
        }
    }

    /**
     * Same two-pass 3×3 filter as `medianFilter`, but values are read as 0..255 and the plain
     * middle `count/2` is taken. A corner point with 6 neighbours uses index 3.
     */
    protected byte[] medianFilterUnsigned(byte[] data, int rows, int xStart, int xEnd) {
        int w = config.settings.sampleCount;
        byte[] input = new byte[data.length];
        byte[] result2 = new byte[data.length];
        System.arraycopy(data, 0, input, 0, data.length);
        for (int iteration = 0; iteration < 2; iteration++) {
            System.arraycopy(input, 0, result2, 0, data.length);
            for (int y = 0; y < 16; y++) {
                for (int xPos = xStart; xPos <= xEnd; xPos += 2) {
                    int[] vals = new int[49];
                    int count = 0;
                    for (int yy = y - 1; yy <= y + 1; yy++) {
                        if (yy >= 0 && yy < rows) {
                            for (int xx = xPos - 2; xx <= xPos + 2; xx += 2) {
                                if (xx >= xStart && xx <= xEnd) {
                                    int val = result2[yy * w + xx] & 0xFF;
                                    vals[count] = val;
                                    count++;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < count - 1; i++) {
                        for (int j = 0; j < (count - 1) - i; j++) {
                            if (vals[j] > vals[j + 1]) {
                                int tmp = vals[j];
                                vals[j] = vals[j + 1];
                                vals[j + 1] = tmp;
                            }
                        }
                    }
                    input[y * w + xPos] = (byte) (vals[count / 2] & 0xFF);
                }
            }
        }
        return input;
    }

    /**
     * Same row expansion as `interpolateLines`, but with unsigned values and a plain weighted sum.
     * With w1 0.75, values 200 and 100 give 150+25 = 175, truncated to an int.
     */
    protected byte[] interpolateLinesAverage(byte[] data, int[] rangeIndices, int xStart, int xEnd) {
        int xS = (xStart / 2) * 2;
        int xE = (xEnd / 2) * 2;
        int startLine = rangeIndices[0];
        int endLine = rangeIndices[15];
        int lineCount = (endLine - startLine) + 1;
        if (lineCount <= 16) {
            byte[] result = new byte[data.length];
            System.arraycopy(data, 0, result, 0, data.length);
            return result;
        }
        int w = config.settings.sampleCount;
        byte[] rowBuf = new byte[w];
        byte[] output = new byte[lineCount * w];
        int idx = 0;
        int idx1 = 1;
        for (int y = startLine; y <= endLine; y++) {
            if (y == rangeIndices[idx]) {
                System.arraycopy(data, idx * w, rowBuf, 0, w);
            } else if (y == rangeIndices[idx1]) {
                System.arraycopy(data, idx1 * w, rowBuf, 0, w);
                idx++;
                idx1++;
            } else {
                int range = rangeIndices[idx1] - rangeIndices[idx];
                float w1 = (float) (rangeIndices[idx1] - y) / range;
                float w2 = 1.0f - w1;
                for (int x = xS; x <= xE; x += 2) {
                    float val1 = (data[idx * w + x] & 0xFF) * w1;
                    float val2 = (data[idx1 * w + x] & 0xFF) * w2;
                    int interp = (int) (val1 + val2);
                    rowBuf[x] = (byte) (interp & 0xFF);
                }
            }
            // Odd columns become the unsigned mean of their even neighbours, rounded down.
            for (int x = xS + 1; x <= xE; x += 2) {
                byte val1 = rowBuf[x - 1];
                byte val2 = rowBuf[x + 1];
                rowBuf[x] = (byte) (((val1 & 0xFF) + (val2 & 0xFF)) / 2 & 0xFF);
            }
            System.arraycopy(rowBuf, 0, output, (y - startLine) * w, w);
        }
        return output;
    }

    /**
     * Codes the sign as 0 for negative, 1 for positive and 2 for zero; `encodeSign` reads these
     * codes back.
     */
    protected byte signOf(int val) {
        if (val < 0) {
            return 0;
        }
        if (val > 0) {
            return 1;
        }
        return 2;
    }

    public int getWindowLength() {
        // Reverses `windowEnd = endRel/2 + 4` from `setWindow`.
        return ((modeParams.windowEnd & 0xFF) - 4) * 2;
    }

    /**
     * Drops the call unless minDepth ≥ 0, maxDepth ≤ lineCount-1 and the span covers 16 to 64
     * lines.
     */
    public void setRange(int minDepth, int maxDepth) {
        int count = (maxDepth - minDepth) + 1;
        if (minDepth >= 0) {
            if (maxDepth > config.settings.lineCount - 1) {
                return;
            }
            if (count >= 16 && count <= 64) {
                modeParams.rangeTable[0] = (byte) (minDepth & 0xFF);
                modeParams.rangeTable[15] = (byte) (maxDepth & 0xFF);
                // The 14 inner entries are evenly spaced and rounded. For 10..40 the step is 2.0,
                // giving 10, 12, …, 40. For 0..20 the step is 1.333, so entry 1 is 1 and entry 2
                // is (int)(2.67+0.5) = 3.
                float step = (maxDepth - minDepth) / 15.0f;
                for (int i = 1; i <= 14; i++) {
                    int val = (int) ((minDepth + (i * step)) + 0.5d);
                    modeParams.rangeTable[i] = (byte) (val & 0xFF);
                }
                modeDirty = true;
                getControl().setRangeStart(minDepth);
                getControl().setRangeEnd(maxDepth);
            }
        }
    }

    public int getSteer() {
        return encodeSign(modeParams.steer);
    }

    public void setSteer(int val) {
        // Steering is forced to 0 unless the probe is linear, and the control also stores that 0.
        if (!config.isLinear()) {
            val = 0;
        }
        modeParams.steer = signOf(val);
        modeDirty = true;
        getControl().setSteer(val);
    }

    /**
     * The centre is clamped to 20..sampleCount-17 and the bandwidth to 16..255. The centre is
     * stored halved, so `getBdWindow` returns it rounded down to even.
     */
    public void setFocusRange(int centerPos, int bandwidth) {
        if (centerPos < 20) {
            centerPos = 20;
        } else if (centerPos > (config.settings.sampleCount - 1) - 16) {
            centerPos = (config.settings.sampleCount - 1) - 16;
        }
        if (bandwidth > 255) {
            bandwidth = 255;
        } else if (bandwidth < 16) {
            bandwidth = 16;
        }
        bdParams.windowHalf = (byte) ((centerPos / 2) & 0xFF);
        bdParams.bandwidth = (byte) (bandwidth & 0xFF);
        bdDirty = true;
        // The bandwidth must be stored first, because `getBdScale` reads it to choose the nearest
        // frequency index.
        setBdFrequency(findNearestIndex(centerPos, getBdScale()));
        getControl().setBdFocusPos(centerPos);
        getControl().setBdBandwidth(bandwidth);
    }

    public int getRangeStart() {
        return modeParams.rangeTable[0] & 0xFF;
    }

    protected void setAux(int val) {
        // Unlike the other setters, the tx state is not copied into the control.
        modeParams.txState = (byte) val;
        modeDirty = true;
    }

    public int getRangeEnd() {
        return modeParams.rangeTable[15] & 0xFF;
    }

    public void setFilter(int val) {
        modeParams.filter = (byte) (val & 0xFF);
        modeDirty = true;
        getControl().setFilter(val);
    }

    public void setStartDepth(int val) {
        // Values outside 0..lineCount-1 are ignored.
        if (val < 0 || val >= config.settings.lineCount) {
            return;
        }
        bdParams.startDepth = (byte) (val & 0xFF);
        bdDirty = true;
        getControl().setBdStartDepth(val);
    }

    public int[] getRangeTable() {
        // Returns a new unsigned copy on each call, so callers cannot change the packed table
        // through it.
        int[] table = new int[16];
        for (int i = 0; i < 16; i++) {
            table[i] = modeParams.rangeTable[i] & 0xFF;
        }
        return table;
    }

    public int getFilter() {
        return modeParams.filter & 0xFF;
    }

    public void setBdSteer(int val) {
        if (!config.isLinear()) {
            val = 0;
        }
        bdParams.steer = signOf(val);
        bdDirty = true;
        getControl().setBdSteer(val);
    }

    public int getGain() {
        return modeParams.gain & 0xFF;
    }

    public void setBdGain(int val) {
        bdParams.gain = (byte) (val & 0xFF);
        bdDirty = true;
        getControl().setBdGain(val);
    }

    public int getBdStartDepth() {
        return bdParams.startDepth & 0xFF;
    }

    public void setBdFrequency(int val) {
        bdParams.frequency = (byte) (val & 0xFF);
        bdDirty = true;
        getControl().setBdFrequency(val);
    }

    public int getBdWindow() {
        return (bdParams.windowHalf & 0xFF) * 2;
    }

    public void setPwGain(int val) {
        bdParams.pwGain = (byte) (val & 0xFF);
        bdDirty = true;
        getControl().setPwGain(val);
    }

    public int getBdBandwidth() {
        return bdParams.bandwidth & 0xFF;
    }

    public void setBdAngle(int val) {
        // The angle is kept as an int outside header B, so it does not set `bdDirty` and is never
        // sent in the packet.
        bdParams.angle = val;
        getControl().setBdAngle(val);
    }

    public int getBdScale() {
        int bandwidth = bdParams.bandwidth & 0xFF;
        int rateIdx = getDepthLevel();
        int freq = config.settings.zoomSteps[rateIdx];
        // Divides the bandwidth by the zoom step of the current depth level, rounded to nearest:
        // 100 with step 8 gives (100+4)/8 = 13. A zero step throws `ArithmeticException`.
        return (bandwidth + (freq / 2)) / freq;
    }

    @Override
    public byte[] buildCommand(int seq) {
        // The packets are joined in a fixed order: base, then mode header, then bd header. Each
        // header is null unless its block is dirty and `seq` is a multiple of 10.
        byte[] base = super.buildCommand(seq);
        byte[] headerA = buildHeaderA(seq);
        byte[] headerB = buildHeaderB(seq);
        byte[] partial = concat(base, headerA);
        return concat(partial, headerB);
    }

    public int getBdSteerIndex() {
        return encodeSign(bdParams.steer);
    }

    @Override
    protected byte[] buildStatusPacket(int seq) {
        byte[] pkt = super.buildStatusPacket(seq);
        if (pkt == null || pkt.length < 4) {
            return pkt;
        }
        // Puts the mode into bits 2–3 of byte 2. States 5 and 6 add 8, state 7 adds 12, and other
        // states leave the byte unchanged.
        int modeVal = 0;
        switch (state) {
            case 5:
            case 6:
                modeVal = 2;
                break;
            case 7:
                modeVal = 3;
                break;
        }
        pkt[2] = (byte) ((modeVal << 2) | pkt[2]);
        return pkt;
    }

    public int getPwGain() {
        return bdParams.pwGain & 0xFF;
    }

    protected byte[] buildHeaderA(int seq) {
        // The flag is cleared only when a packet is built, so a change made between multiples of
        // 10 waits for the next one.
        if (seq % 10 != 0 || !modeDirty) {
            return null;
        }
        modeDirty = false;
        byte[] pkt = new byte[32];
        pkt[0] = 88;
        pkt[1] = -123;
        pkt[2] = modeParams.header0;
        pkt[3] = modeParams.header1;
        pkt[4] = modeParams.startDepth;
        pkt[5] = modeParams.windowEnd;
        pkt[6] = modeParams.gain;
        pkt[7] = modeParams.steer;
        pkt[8] = modeParams.txState;
        pkt[9] = modeParams.filter;
        for (int i = 10; i <= 14; i++) {
            pkt[i] = 0;
        }
        // `pkt[15]` is still 0 here, so the sum covers bytes 0–14, and the stored value makes
        // bytes 0–15 total 0 mod 256. A sum of 0x1A3 gives 0x100-0xA3 = 0x5D. The range table in
        // bytes 16–31 is not checksummed.
        int checksum = 0;
        for (int i = 0; i <= 15; i++) {
            checksum += pkt[i] & 0xFF;
        }
        pkt[15] = (byte) ((0 - (checksum & 0xFF)) & 0xFF);
        for (int i = 0; i < 16; i++) {
            pkt[i + 16] = modeParams.rangeTable[i];
        }
        return pkt;
    }

    public int getBdFrequency() {
        return bdParams.frequency & 0xFF;
    }

    protected byte[] buildHeaderB(int seq) {
        if (seq % 10 != 0 || !bdDirty) {
            return null;
        }
        bdDirty = false;
        byte[] pkt = new byte[16];
        pkt[0] = 89;
        pkt[1] = -107;
        pkt[2] = bdParams.header0;
        pkt[3] = bdParams.header1;
        pkt[4] = bdParams.startDepth;
        pkt[5] = bdParams.steer;
        pkt[6] = bdParams.windowHalf;
        pkt[7] = bdParams.bandwidth;
        pkt[8] = bdParams.gain;
        pkt[9] = bdParams.frequency;
        pkt[10] = bdParams.pwGain;
        for (int i = 11; i <= 14; i++) {
            pkt[i] = 0;
        }
        // Same checksum as header A; the angle and `extraBytes` are not part of this packet.
        int checksum = 0;
        for (int i = 0; i <= 15; i++) {
            checksum += pkt[i] & 0xFF;
        }
        pkt[15] = (byte) ((0 - (checksum & 0xFF)) & 0xFF);
        return pkt;
    }

    public int getBdAngle() {
        return bdParams.angle;
    }

    public static class ModeParams {
        byte[] header = new byte[4];
        byte startDepth;
        byte windowEnd;
        byte gain;
        byte steer;
        byte txState;
        byte filter;
        byte[] rangeTable = new byte[16];
        byte header0 = 0;
        byte header1 = 0;
    }

    public static class BdParams {
        byte startDepth;
        byte steer;
        byte windowHalf;
        byte bandwidth;
        byte gain;
        byte frequency;
        byte pwGain;
        int angle;
        byte header0 = 0;
        byte header1 = 0;
        byte[] extraBytes = new byte[3];
    }

    public DopplerConfig getControl() {
        // `config` must be a `DopplerConfig`, or every setter and getter that uses this throws
        // `ClassCastException`.
        return (DopplerConfig) config;
    }
}
