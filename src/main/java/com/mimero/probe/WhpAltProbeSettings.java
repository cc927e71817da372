/*
 * Configures a linear WHP-response probe with harmonic set true. angleStep comes from computeAngle
 * of the same 25.6 stored as centerFreq, with 128 lines, 512 samples and 502 samples per line at
 * every level. The shared FrameProcessor tables receive this probe's values. setLinear(true) marks
 * the probe linear before the exam presets are parsed. createController builds an ImagingSettings
 * controller with a new ScanConverter bound to this probe, and the other overrides return a fixed
 * pitch, angle limit, feature flags and a biopsy angle table.
 */
package com.mimero.probe;

public class WhpAltProbeSettings extends BaseProbeSettings {
	
	protected WhpAltProbeSettings() {}

	public WhpAltProbeSettings(String code) {
		super(code);

		setResponse("WHP");
		settings.maxDepth = 100000;
		// centerFreq repeats this 25.6; change both together.
		settings.angleStep = computeAngle(25.6f);
		settings.harmonic = true;
		settings.centerFreq = 25.6f;
		settings.lineCount = 128;

		settings.sampleCount = 512;

		settings.samplesPerLine[0] = 502;
		settings.samplesPerLine[1] = 502;
		settings.samplesPerLine[2] = 502;
		settings.samplesPerLine[3] = 502;
		settings.depthLimits[0] = 20;
		settings.depthLimits[1] = 30;
		settings.depthLimits[2] = 40;
		settings.depthLimits[3] = 55;

		settings.lookup = ParameterLookup.getInstance().lookupByIndex(5);
		settings.sampleRate = 5E07f;

        settings.zoomSteps[0] = 3;
        settings.zoomSteps[1] = 4;
        settings.zoomSteps[2] = 5;
        settings.zoomSteps[3] = 7;

		// Both modeParams and modeDirty are 2, so columns 0 and 1 of every bdParams and bdDirty
		// row are written.
		FrameProcessor.modeParams = 2;

        FrameProcessor.bdParams[0][0] = 6;
        FrameProcessor.bdParams[0][1] = 12;

        FrameProcessor.bdParams[1][0] = 9;
        FrameProcessor.bdParams[1][1] = 15;

        FrameProcessor.bdParams[2][0] = 9;
        FrameProcessor.bdParams[2][1] = 20;

        FrameProcessor.bdParams[3][0] = 9;
        FrameProcessor.bdParams[3][1] = 25;

		FrameProcessor.modeDirty = 2;

        FrameProcessor.bdDirty[0][0] = 4;
        FrameProcessor.bdDirty[0][1] = 9;

        FrameProcessor.bdDirty[1][0] = 6;
        FrameProcessor.bdDirty[1][1] = 12;

        FrameProcessor.bdDirty[2][0] = 9;
        FrameProcessor.bdDirty[2][1] = 15;

        FrameProcessor.bdDirty[3][0] = 9;
        FrameProcessor.bdDirty[3][1] = 20;


		// phase 10 and subMode 14 differ from WhpBaseSettings, which sets 8 and 12.
		FrameProcessor.phase = 10;

		FrameProcessor.subMode = 14;

        // setLinear runs before parseSettings, so the linear flag is already set when the presets
        // are read.
        setLinear(true);

        parseSettings("{" +
                "'thyriod':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':3}," +
                "'smallparts':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':2}," +
                "'pediatrics':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':2}," +
                "'vascular':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':3}," +
                "'carotid':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':3}," +
                "'breast':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':2}," +
                "'msk':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}" +
                "}");
	}

    @Override
    public Device createController() {
        ImagingSettings imageScanner = new ImagingSettings();
        // A new ScanConverter is created on each call and bound to this probe as the scanner's
        // processor.
        ScanConverter rc = new ScanConverter();
        rc.setProbe(this);
        imageScanner.processor = rc;
        // lineCount is read when this runs; with 128 channels the start position is 64.
        imageScanner.params = new FrameBuffer(settings.lineCount, 0);
        imageScanner.config = this;
        imageScanner.setPosition(settings.lineCount/2);
        return imageScanner;
    }

    @Override
    public float getPitch() {
        // Fixed pitch of 0.2, against 0.3 in WlpProbeSettings.
        return 0.2f;
    }

    @Override
    public float getAngleLimit() {
        return 0.122173056f;
    }
    
    @Override
    public boolean supportsNeedleEnhance() {
        return true;
    }

    @Override
    public boolean supports5GHz() {
        return true;
    }

    @Override
    public float getBiopsyAngle(int index) {
        // Table lookup by index: 0 to 7 return the listed values, so index 3 gives 20. Any other
        // index, negative or 8 and above, returns 0, which is also the value at index 0, so a
        // caller cannot tell an out-of-range index from the first entry.
        int[] offsets = {0, 8, 16, 20, 24, 28, 32, 36};
        return index >= 0 && index < 8 ? offsets[index] : 0;
    }

}
