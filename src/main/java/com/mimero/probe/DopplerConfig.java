package com.mimero.probe;

/**
 * Settings of a probe with colour, power Doppler and PW modes: the Doppler table and the colour
 * box and PW state that FrameProcessor restores on connect. The box's scan lines and the PW line
 * are stored per model.
 */
public class DopplerConfig extends BaseProbeSettings implements SpectrumProvider {
    public SpectrumConfig dopplerConfig = new SpectrumConfig();

    protected int leftIndex;
    protected int rightIndex;
    protected int centerIndex;
    // A new probe's colour box and PW gate: a box of 64 samples from sample 100, both gains in the
    // middle of MainActivity's 32..200, and the first gate size of its 64/128/255 cycle. colorGain
    // and bdFrequency are indices into the Doppler table and start at its first entry.
    protected int windowStart = 100;
    protected int windowLength = 64;
    protected int filter = 116;
    protected int steer;
    protected int colorGain;
    protected int bdFocusPos;
    protected int bdBandwidth = 64;
    protected int bdSteer;
    protected int pwGain = 116;
    protected int bdAngle;
    protected int bdGain;
    protected int bdFrequency;

    protected DopplerConfig() {
    }

    public DopplerConfig(String cmd) {
        super(cmd);
    }

    /**
     * The Doppler controller, with 32 extra rows after the scan lines for the Doppler data.
     */
    @Override
    public Device createController() {
        Device processor = new com.mimero.probe.FrameProcessor();
        processor.params = new FrameBuffer(settings.lineCount, 32);
        processor.config = this;
        processor.setPosition(settings.lineCount / 2);
        return processor;
    }

    @Override
    public boolean isBeamCapable() {
        return true;
    }

    protected String getLeftKey() {
        return modelCode + "_LEFT";
    }

    protected String getRightKey() {
        return modelCode + "_RIGHT";
    }

    protected String getCenterKey() {
        return modelCode + "_CENTER";
    }

    /**
     * The PW focus position in samples until one is set.
     */
    protected void setDefaultFocus(int value) {
        bdFocusPos = value;
    }

    /**
     * A marker at the gate depth of the given Doppler table entry.
     */
    public float[] getGainCurve(int index) {
        return new float[]{dopplerConfig.depths[index]};
    }

    /**
     * The same marker for a PDI frame.
     */
    public float[] getSpectrum(int index) {
        return getGainCurve(index);
    }

    public int getRangeStart() {
        return leftIndex;
    }

    public void setRangeStart(int value) {
        leftIndex = value;
        PreferenceStore.getInstance(null).putInt(getLeftKey(), value);
    }

    public int getRangeEnd() {
        return rightIndex;
    }

    public void setRangeEnd(int value) {
        rightIndex = value;
        PreferenceStore.getInstance(null).putInt(getRightKey(), value);
    }

    public int getBdStartDepth() {
        return centerIndex;
    }

    public void setBdStartDepth(int value) {
        centerIndex = value;
        PreferenceStore.getInstance(null).putInt(getCenterKey(), value);
    }

    public int getWindowStart() {
        return windowStart;
    }

    public void setWindowStart(int value) {
        windowStart = value;
    }

    public int getWindowLength() {
        return windowLength;
    }

    public void setWindowLength(int value) {
        windowLength = value;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int value) {
        filter = value;
    }

    public int getSteer() {
        return steer;
    }

    public void setSteer(int value) {
        steer = value;
    }

    public int getColorGain() {
        return colorGain;
    }

    public void setColorGain(int value) {
        colorGain = value;
    }

    public int getBdFocusPos() {
        return bdFocusPos;
    }

    public void setBdFocusPos(int value) {
        bdFocusPos = value;
    }

    public int getBdBandwidth() {
        return bdBandwidth;
    }

    public void setBdBandwidth(int value) {
        bdBandwidth = value;
    }

    public int getBdSteer() {
        return bdSteer;
    }

    public void setBdSteer(int value) {
        bdSteer = value;
    }

    public int getPwGain() {
        return pwGain;
    }

    public void setPwGain(int value) {
        pwGain = value;
    }

    public int getBdAngle() {
        return bdAngle;
    }

    public void setBdAngle(int value) {
        bdAngle = value;
    }

    public int getBdGain() {
        return bdGain;
    }

    public void setBdGain(int value) {
        bdGain = value;
    }

    public int getBdFrequency() {
        return bdFrequency;
    }

    public void setBdFrequency(int value) {
        bdFrequency = value;
    }
}
