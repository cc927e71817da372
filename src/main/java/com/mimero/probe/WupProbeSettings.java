/*
 * Configures a WUP-response probe on LinearProbe with harmonic true at 180, 256 lines and 256
 * samples per line, without touching the shared FrameProcessor statics or parsing presets.
 * createController returns a ScanConfig controller bound to this object.
 */
package com.mimero.probe;

public class WupProbeSettings extends LinearProbe {

	public WupProbeSettings(String code) {
		super(code);
		setResponse("WUP");
		settings.maxDepth = 100000;
		settings.angleStep = computeAngle(180.0f);
		settings.harmonic = true;
		settings.centerFreq = 180.0f;
		settings.lineCount = 256;
		settings.sampleCount = 256;
		settings.samplesPerLine[0] = 256;
		settings.samplesPerLine[1] = 256;
		settings.samplesPerLine[2] = 256;
		settings.samplesPerLine[3] = 256;
		// Depth limits run from 70 to 160, shallower than the 80 to 200 of WupAltSettings.
		settings.depthLimits[0] = 70;
		settings.depthLimits[1] = 100;
		settings.depthLimits[2] = 120;
		settings.depthLimits[3] = 160;

		settings.lookup = ParameterLookup.getInstance().lookup(1.0f);
		settings.sampleRate = 5E07f;

		settings.zoomSteps[0] = 18;
		settings.zoomSteps[1] = 26;
		settings.zoomSteps[2] = 32;
		settings.zoomSteps[3] = 40;
	}

    @Override
    public Device createController() {
    	ScanConfig scanner = new ScanConfig();
    	// Buffer width is fixed at 128 here, not taken from lineCount (256).
    	scanner.params = new FrameBuffer(128, 0);
        scanner.config = this;
        return scanner;
    }
}
