/*
 * Sets up a "WFP" preset on LinearProbe that fills only settings and leaves the FrameProcessor
 * statics and exam JSON alone. Its values match WfpPreset one for one, including 395 samples in
 * the third slot. It differs from WfpLinearPreset in that slot, in depth limits 60 and 80 and in
 * zoom step 8.
 */
package com.mimero.probe;

public class WfpAltPreset extends LinearProbe {
    public WfpAltPreset(String id) {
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
        settings.samplesPerLine[2] = 395;
        settings.samplesPerLine[3] = 512;

        settings.depthLimits[0] = 45;
        settings.depthLimits[1] = 60;
        settings.depthLimits[2] = 80;
        settings.depthLimits[3] = 120;

        // Selected by the value 1.1 rather than by an index.
        settings.lookup = ParameterLookup.getInstance().lookup(1.1f);

        settings.sampleRate = 5.0E7f;
        settings.zoomSteps[0] = 6;
        settings.zoomSteps[1] = 8;
        settings.zoomSteps[2] = 13;
        settings.zoomSteps[3] = 15;
	}
}
