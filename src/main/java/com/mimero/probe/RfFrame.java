/*
 * Carries a state-5 frame: the common `ScanFrame` fields plus the filtered and stretched image
 * data, always reported as colour.
 */
package com.mimero.probe;

public class RfFrame extends ScanFrame {
    public RfFrameData frame;

    public float[] getCurve2() {
        // The gain curve comes from the header cast to `DopplerConfig`.
        return ((DopplerConfig) header).getGainCurve(this.frame.gain);
    }

    public static class RfFrameData {
        public byte[] image;
        public int startLine;
        public int endLine;
        public int steer;
        public int filter;
        public int gain;
        public int rangeStart;
        public int rangeEnd;
        public byte[] filteredImage;
        public int[] rangeTable = new int[16];
    }

    @Override
    public boolean isColor() {
        return true;
    }
}
