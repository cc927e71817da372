/*
 * Sets up a "WFP" preset on a DefaultExamination base, with settings identical to WfpAltPreset,
 * whose base is LinearProbe. Only instance settings are written; the FrameProcessor statics and
 * exam JSON are left alone.
 */
package com.mimero.probe;

public class WfpPreset extends DefaultExamination {
    public WfpPreset(String id) {
        super(id);

        setResponse("WFP");
        settings.maxDepth = 100000.0f;
        settings.angleStep = computeAngle(38.4f);
        settings.harmonic = true;
        settings.centerFreq = 38.4f;
        settings.lineCount = 128;
        settings.sampleCount = 512;
        settings.samplesPerLine[0] = 512;
        settings.samplesPerLine[1] = 512;
        // The third slot holds 395 samples, while the other three hold 512.
        settings.samplesPerLine[2] = 395;
        settings.samplesPerLine[3] = 512;

        settings.depthLimits[0] = 45;
        settings.depthLimits[1] = 60;
        settings.depthLimits[2] = 80;
        settings.depthLimits[3] = 120;

        settings.lookup = ParameterLookup.getInstance().lookup(1.1f);

        settings.sampleRate = 5.0E7f;
        settings.zoomSteps[0] = 6;
        settings.zoomSteps[1] = 8;
        settings.zoomSteps[2] = 13;
        settings.zoomSteps[3] = 15;
	}
}
