/*
 * Frame type that carries a SpectrumHeader in info; its spectrum values are taken from the frame's
 * header for the channel in info.
 */
package com.mimero.probe;

public class SpectrumData extends ScanFrame {
	public static class SpectrumHeader {
        public int startIndex;
        public int endIndex;
        public int gain;
        public int steer;
        public int channel;
        public byte[] rawBytes;
        public int rangeEnd;
        public int rangeStart;
        public byte[] payload;
        public int[] peaks = new int[16];
    }
	
	/**
	 * The header must implement SpectrumProvider; any other header type makes this cast throw
	 * ClassCastException.
	 */
	public float[] getSpectrumValues() {
    	return ((SpectrumProvider)header).getSpectrum(info.channel);
    }

	public SpectrumHeader info;
	
	/**
	 * Always reports PDI, whatever the data.
	 */
	@Override
	public boolean isPdi() {
		return true;
	}
}
