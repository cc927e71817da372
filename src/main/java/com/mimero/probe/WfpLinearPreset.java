/*
 * Sets up a "WFP" preset on LinearProbe that fills only settings. Unlike WfpAltPreset and
 * WfpPreset, all four samplesPerLine slots hold 512, the middle depth limits are 80 and 100, and
 * the second zoom step is 10. No FrameProcessor static is touched.
 */
package com.mimero.probe;

public class WfpLinearPreset extends LinearProbe {
    public WfpLinearPreset(String id) {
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
        settings.samplesPerLine[2] = 512;
        settings.samplesPerLine[3] = 512;

        settings.depthLimits[0] = 45;
        settings.depthLimits[1] = 80;
        settings.depthLimits[2] = 100;
        settings.depthLimits[3] = 120;

        // Uses the same 1.1 lookup value as the other WFP presets.
        settings.lookup = ParameterLookup.getInstance().lookup(1.1f);

        settings.sampleRate = 5.0E7f;
        settings.zoomSteps[0] = 6;
        settings.zoomSteps[1] = 10;
        settings.zoomSteps[2] = 13;
        settings.zoomSteps[3] = 15;
	}
}
