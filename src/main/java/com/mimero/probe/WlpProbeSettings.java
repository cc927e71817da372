/*
 * Configures a linear WLP-response probe with harmonic true. angleStep is computed from 38.4, the
 * same figure stored as centerFreq, with 128 lines, 502 samples per line and depthLimits from 20
 * to 55. The constructor also overwrites the FrameProcessor statics shared by every probe object,
 * marks the probe linear, and then parses the exam presets. createController builds an
 * ImagingSettings controller around a new ScanConverter bound to this probe. The other overrides
 * return a fixed pitch, angle limit, feature flags and a biopsy angle table.
 */
package com.mimero.probe;

public class WlpProbeSettings extends BaseProbeSettings {
	
	protected WlpProbeSettings() {}

	public WlpProbeSettings(String code) {
		super(code);

		setResponse("WLP");
		settings.maxDepth = 100000;
		// centerFreq repeats this 38.4; change both together.
		settings.angleStep = computeAngle(38.4f);
		settings.harmonic = true;
		settings.centerFreq = 38.4f;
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

		// Both modeParams and modeDirty are 2, so two columns of each bdParams and bdDirty row are
		// written; the values run higher than the WHP probes' (bdParams row 3 ends at 30 instead
		// of 25).
		FrameProcessor.modeParams = 2;

        FrameProcessor.bdParams[0][0] = 8;
        FrameProcessor.bdParams[0][1] = 15;

        FrameProcessor.bdParams[1][0] = 10;
        FrameProcessor.bdParams[1][1] = 20;

        FrameProcessor.bdParams[2][0] = 10;
        FrameProcessor.bdParams[2][1] = 25;

        FrameProcessor.bdParams[3][0] = 10;
        FrameProcessor.bdParams[3][1] = 30;

		FrameProcessor.modeDirty = 2;

        FrameProcessor.bdDirty[0][0] = 4;
        FrameProcessor.bdDirty[0][1] = 10;

        FrameProcessor.bdDirty[1][0] = 8;
        FrameProcessor.bdDirty[1][1] = 15;

        FrameProcessor.bdDirty[2][0] = 10;
        FrameProcessor.bdDirty[2][1] = 20;

        FrameProcessor.bdDirty[3][0] = 10;
        FrameProcessor.bdDirty[3][1] = 25;

		FrameProcessor.phase = 7.5f;

		FrameProcessor.subMode = 10.0f;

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
        // lineCount is read when this runs, as this probe set it in its constructor; 128
        // channels give start position 64.
        ImagingSettings imageScanner = new ImagingSettings();
        // A new ScanConverter is made on each call, so separate controllers do not share a
        // converter, though each is bound to this same probe.
        ScanConverter rc = new ScanConverter();
        rc.setProbe(this);
        imageScanner.processor = rc;
        imageScanner.params = new FrameBuffer(settings.lineCount, 0);
        imageScanner.config = this;
        imageScanner.setPosition(settings.lineCount/2);
        return imageScanner;
    }

    @Override
    public float getPitch() {
        // Pitch is 0.3 here against 0.2 in WhpAltProbeSettings; the remaining overrides return the
        // same values in both classes.
        return 0.3f;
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
        // Indices 0 to 7 map to the listed values, so index 2 gives 16. Anything outside that
        // range returns 0, which is also the value of index 0.
        int[] offsets = {0, 8, 16, 20, 24, 28, 32, 36};
        return index >= 0 && index < 8 ? offsets[index] : 0;
    }

}
