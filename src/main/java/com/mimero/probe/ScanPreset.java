/*
 * Constructing with a name sets the response string and applies preset 0, so settings are filled
 * before any controller is built. setMode picks the preset: 0 gives the default one, any other
 * value the alternate one. createController builds through the parent, which sizes its FrameBuffer
 * from settings.lineCount, then marks that buffer flipped.
 */
package com.mimero.probe;

/**
 * Applies one of two fixed presets to its settings and the static FrameProcessor fields, so the
 * preset applied last is the one every reader of those fields sees.
 */
public class ScanPreset extends ConvexScanFactory {

	/**
	 * No preset is applied here, so createController reads whatever settings already hold until
	 * setMode is called.
	 */
	protected ScanPreset() {
	}

	public ScanPreset(String name) {
		super(name);
		setResponse("WXP");
		// Mode 0 applies the default preset at construction.
		setMode(0);
	}

	@Override
	public Device createController() {

		Device parent = super.createController();
		// The parent has already sized the buffer and set its position to lineCount / 2, which is
		// 80 for the 160 lines both presets use.
		parent.params.setFlipped(true);
		return parent;
	}

	@Override
	public void setMode(int mode) {

		this.mode = mode;

		// Only 0 is tested, so 1, -1 or any other value selects the alternate preset.
		switch (mode) {

		case 0 :
			applyDefaultPreset();
			break;

		default :
			applyAlternatePreset();
			break;
		}
	}

	protected void applyDefaultPreset() {
	    settings.maxDepth = 100000.0f;
	    // angleStep is derived from the same 33.6 written to centerFreq; the alternate preset
	    // writes a fixed angleStep instead.
	    settings.angleStep = computeAngle(33.6f);
	    settings.harmonic = true;
	    settings.centerFreq = 33.6f;
	    settings.lineCount = 160;
	    settings.sampleCount = 512;
	    settings.samplesPerLine[0] = 512;
	    settings.samplesPerLine[1] = 512;
	    settings.samplesPerLine[2] = 512;
	    settings.samplesPerLine[3] = 512;
	    settings.depthLimits[0] = 20;
	    settings.depthLimits[1] = 30;
	    settings.depthLimits[2] = 40;
	    settings.depthLimits[3] = 60;
	
	    // Both presets take lookup entry 5 and a sampleRate of 50000000.
	    ParameterLookup lookupTable = ParameterLookup.getInstance();
	    settings.lookup = lookupTable.lookupByIndex(5);
	    settings.sampleRate = 50000000.0f;
	    settings.zoomSteps[0] = 3;
	    settings.zoomSteps[1] = 4;
	    settings.zoomSteps[2] = 5;
	    settings.zoomSteps[3] = 8;
	
	    FrameProcessor.modeParams = 3;
	    FrameProcessor.bdParams[0][0] = 6.0f;
	    FrameProcessor.bdParams[0][1] = 15.0f;
	    FrameProcessor.bdParams[0][2] = 25.0f;
	    FrameProcessor.bdParams[1][0] = 10.0f;
	    FrameProcessor.bdParams[1][1] = 20.0f;
	    FrameProcessor.bdParams[1][2] = 30.0f;
	    FrameProcessor.bdParams[2][0] = 10.0f;
	    FrameProcessor.bdParams[2][1] = 25.0f;
	    FrameProcessor.bdParams[2][2] = 35.0f;
	    FrameProcessor.bdParams[3][0] = 10.0f;
	    FrameProcessor.bdParams[3][1] = 25.0f;
	    FrameProcessor.bdParams[3][2] = 40.0f;
	    // modeDirty 2 matches the two bdDirty columns filled in each row.
	    FrameProcessor.modeDirty = 2;
	    FrameProcessor.bdDirty[0][0] = 6.0f;
	    FrameProcessor.bdDirty[0][1] = 15.0f;
	    FrameProcessor.bdDirty[1][0] = 10.0f;
	    FrameProcessor.bdDirty[1][1] = 20.0f;
	    FrameProcessor.bdDirty[2][0] = 10.0f;
	    FrameProcessor.bdDirty[2][1] = 25.0f;
	    FrameProcessor.bdDirty[3][0] = 10.0f;
	    FrameProcessor.bdDirty[3][1] = 35.0f;
	    FrameProcessor.phase = 7.5f;
	    FrameProcessor.subMode = 10.0f;
	}

	protected void applyAlternatePreset() {

	    // Line and sample counts match the default preset, so switching presets leaves the
	    // FrameBuffer size from createController unchanged.
	    settings.maxDepth = 60.0f;
	    settings.angleStep = 1.0471976f;
	    settings.harmonic = false;
	    settings.centerFreq = 0.0f;
	    settings.lineCount = 160;
	    settings.sampleCount = 512;
	    settings.samplesPerLine[0] = 512;
	    settings.samplesPerLine[1] = 512;
	    settings.samplesPerLine[2] = 512;
	    settings.samplesPerLine[3] = 512;
	    settings.depthLimits[0] = 90;
	    settings.depthLimits[1] = 160;
	    settings.depthLimits[2] = 200;
	    settings.depthLimits[3] = 240;
	
	    ParameterLookup lookupTable = ParameterLookup.getInstance();
	    settings.lookup = lookupTable.lookupByIndex(5);
	    settings.sampleRate = 50000000.0f;
	    settings.zoomSteps[0] = 11;
	    settings.zoomSteps[1] = 20;
	    settings.zoomSteps[2] = 25;
	    settings.zoomSteps[3] = 30;
	
	    FrameProcessor.modeParams = 3;
	    FrameProcessor.bdParams[0][0] = 20.0f;
	    FrameProcessor.bdParams[0][1] = 40.0f;
	    FrameProcessor.bdParams[0][2] = 60.0f;
	    FrameProcessor.bdParams[1][0] = 30.0f;
	    FrameProcessor.bdParams[1][1] = 50.0f;
	    FrameProcessor.bdParams[1][2] = 70.0f;
	    FrameProcessor.bdParams[2][0] = 30.0f;
	    FrameProcessor.bdParams[2][1] = 60.0f;
	    FrameProcessor.bdParams[2][2] = 80.0f;
	    FrameProcessor.bdParams[3][0] = 30.0f;
	    FrameProcessor.bdParams[3][1] = 60.0f;
	    FrameProcessor.bdParams[3][2] = 100.0f;
	    // Only column 0 of bdDirty is written here, so column 1 keeps whatever an earlier default
	    // preset stored in these static fields.
	    FrameProcessor.modeDirty = 1;
	    FrameProcessor.bdDirty[0][0] = 30.0f;
	    FrameProcessor.bdDirty[1][0] = 50.0f;
	    FrameProcessor.bdDirty[2][0] = 60.0f;
	    FrameProcessor.bdDirty[3][0] = 80.0f;
	    FrameProcessor.phase = 3.5f;
	    FrameProcessor.subMode = 5.0f;
	}
}
