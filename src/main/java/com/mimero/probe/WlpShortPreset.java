/*
 * Sets up a "WLP" preset on a DefaultExamination base. It uses harmonic 38.4 with 128 lines, depth
 * limits 40 to 100, zoom steps 5 to 13 and lookup value 1.3. It then parses a per-exam table that
 * carries only gain and zoom. No FrameProcessor static is written, and every value matches
 * WlpThyroidPreset.
 */
package com.mimero.probe;

public class WlpShortPreset extends DefaultExamination {
    public WlpShortPreset(String id) {
        super(id);

        setResponse("WLP");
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

        settings.depthLimits[0] = 40;
        settings.depthLimits[1] = 60;
        settings.depthLimits[2] = 80;
        settings.depthLimits[3] = 100;

        // Selected by value 1.3, where the WFP presets use 1.1.
        settings.lookup = ParameterLookup.getInstance().lookup(1.3f);

        settings.sampleRate = 5.0E7f;
        settings.zoomSteps[0] = 5;
        settings.zoomSteps[1] = 8;
        settings.zoomSteps[2] = 10;
        settings.zoomSteps[3] = 13;

        {
            // Only gain and zoom per exam: 'thyriod' gets 80 and 3, 'msk' gets 40 and 1, and the
            // other five get 60 and 2. There are no 'harmornic', dr or focuspos keys, unlike the
            // BaseProbeSettings WLP presets.
            String json = "{"+
            "'thyriod':{'gain':80,'zoom':3},"+
            "'smallparts':{'gain':60,'zoom':2},"+
            "'pediatrics':{'gain':60,'zoom':2},"+
            "'vascular':{'gain':60,'zoom':2},"+
            "'carotid':{'gain':60,'zoom':2},"+
            "'breast':{'gain':60,'zoom':2},"+
            "'msk':{'gain':40,'zoom':1}"+
            "}";
            parseSettings(json);
        }
	}
}
