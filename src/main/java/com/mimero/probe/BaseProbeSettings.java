package com.mimero.probe;

import java.util.Arrays;

/**
 * An examination that also remembers the imaging state ImagingSettings restores on connect:
 * harmonic, dynamic range, focus position, enhancement and the eight TGC gains, stored per model
 * as Examination stores gain and zoom.
 */
public class BaseProbeSettings extends Examination {

    /**
     * The focus tables and transmit frequencies the presets write as FrameProcessor.*. Each row of
     * bdParams holds the modeParams focus depths of one focus position, each row of bdDirty the
     * modeDirty focus depths in harmonic mode; phase and subMode are the transmit and harmonic
     * frequencies in MHz. They are static, so the preset constructed last decides them. In this
     * class and its subclasses FrameProcessor names this table; the Doppler controller is
     * com.mimero.probe.FrameProcessor.
     */
    protected static class FrameProcessor {
        static int modeParams;
        static float[][] bdParams = new float[4][3];
        static int modeDirty;
        static float[][] bdDirty = new float[4][3];
        static float phase;
        static float subMode;
    }

    protected boolean harmonic;
    protected int dr;
    protected int focusPos;
    protected int enhLevel;
    protected boolean optionFlag;
    protected int[] tgcGains = new int[8];

    protected BaseProbeSettings() {
    }

    public BaseProbeSettings(String cmd) {
        super(cmd);
        PreferenceStore prefs = PreferenceStore.getInstance(null);
        harmonic = prefs.getBoolean(modelCode + "_HARMONIC", false);
        dr = prefs.getInt(modelCode + "_DR", 80);
        focusPos = prefs.getInt(modelCode + "_FOCUS", 2);
        enhLevel = prefs.getInt(modelCode + "_ENH", 2);
        for (int i = 0; i < tgcGains.length; i++) {
            tgcGains[i] = prefs.getInt(modelCode + "_TGC" + i, 127);
        }
    }

    /**
     * One line per scan line, starting at the middle line.
     */
    @Override
    public Device createController() {
        ImagingSettings controller = new ImagingSettings();
        controller.params = new FrameBuffer(settings.lineCount, 0);
        controller.config = this;
        controller.setPosition(settings.lineCount / 2);
        return controller;
    }

    @Override
    public boolean hasGainAdjust() {
        return true;
    }

    public boolean isHarmonic() {
        return harmonic;
    }

    public void setHarmonic(boolean value) {
        harmonic = value;
        PreferenceStore.getInstance(null).putBoolean(modelCode + "_HARMONIC", value);
    }

    public int getDr() {
        return dr;
    }

    public void setDr(int value) {
        dr = value;
        PreferenceStore.getInstance(null).putInt(modelCode + "_DR", value);
    }

    public int getFocusPos() {
        return focusPos;
    }

    public void setFocusPos(int value) {
        focusPos = value;
        PreferenceStore.getInstance(null).putInt(modelCode + "_FOCUS", value);
    }

    public int getEnhLevel() {
        return enhLevel;
    }

    public void setEnhLevel(int value) {
        enhLevel = value;
        PreferenceStore.getInstance(null).putInt(modelCode + "_ENH", value);
    }

    public boolean getOptionFlag() {
        return optionFlag;
    }

    /**
     * index is 0..7.
     */
    public int getTgcGain(int index) {
        return tgcGains[index];
    }

    public void setTgcGain(int gain, int index) {
        tgcGains[index] = gain;
        PreferenceStore.getInstance(null).putInt(modelCode + "_TGC" + index, gain);
    }

    /**
     * The needle angle in degrees for the angle index of a biopsy frame; 0 unless the probe
     * steers for the needle.
     */
    public float getBiopsyAngle(int index) {
        return 0;
    }

    /**
     * The focus depths shown for a focus position (0..3).
     */
    public float[] getCurve(boolean harmonic, int focusPos) {
        if (harmonic) {
            return Arrays.copyOf(FrameProcessor.bdDirty[focusPos], FrameProcessor.modeDirty);
        }
        return Arrays.copyOf(FrameProcessor.bdParams[focusPos], FrameProcessor.modeParams);
    }

    public float getFrequency() {
        return FrameProcessor.phase;
    }

    public float getHarmonicFrequency() {
        return FrameProcessor.subMode;
    }

    protected void setLinear(boolean value) {
        settings.harmonic = value;
    }

    /**
     * Line pitch in mm of a steerable linear array.
     */
    public float getPitch() {
        return 0;
    }

    /**
     * Largest steering angle in radians.
     */
    public float getAngleLimit() {
        return 0;
    }
}
