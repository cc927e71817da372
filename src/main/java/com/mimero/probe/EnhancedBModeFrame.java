package com.mimero.probe;

/**
 * A B/M frame from a controller with image settings: enhancement level, dynamic range, harmonic
 * (high frequency) and the focus position whose markers the scale shows.
 */
public class EnhancedBModeFrame extends BModeFrame {

	public int enhance;
	public int dynamicRange;
	public boolean highFrequency;
	public int focusPos;

	public EnhancedBModeFrame(ScanFrame frame) {
		enhance = frame.enhLevel;
		dynamicRange = frame.dr;
		highFrequency = frame.harmonic;
		focusPos = frame.focusPos;
	}

	/**
	 * The focus markers, as ScanFrame.getCurve gives them.
	 */
	public float[] getScaleValues() {
		return ((BaseProbeSettings) header).getCurve(highFrequency, focusPos);
	}

	@Override
	public boolean isEnhanced() {
		return true;
	}
}
