/*
 * Configures a WHP-response probe on the DefaultExamination base, using only the inherited
 * settings object: it writes no FrameProcessor statics and overrides no methods. Its values match
 * WhpBaseSettings except that the lookup comes from lookup(1.0f) instead of lookupByIndex(5) and
 * the deepest depth limit is 50 rather than 55.
 */
package com.mimero.probe;

public class WhpBasicSettings extends DefaultExamination {
    public WhpBasicSettings(String code) {
        super(code);
        setResponse("WHP");

        settings.maxDepth = 100000;
        // centerFreq repeats this 25.6; change both together.
        settings.angleStep = computeAngle(25.6f);
        settings.harmonic = true;
        settings.centerFreq = 25.6f;
        settings.lineCount = 128;

        settings.sampleCount = 512;

        settings.samplesPerLine[0] = 512;
        settings.samplesPerLine[1] = 512;
        settings.samplesPerLine[2] = 512;
        settings.samplesPerLine[3] = 512;
        settings.depthLimits[0] = 20;
        settings.depthLimits[1] = 30;
        settings.depthLimits[2] = 40;
        settings.depthLimits[3] = 50;

        settings.lookup = ParameterLookup.getInstance().lookup(1.0f);
        settings.sampleRate = 5E07f;

        settings.zoomSteps[0] = 3;
        settings.zoomSteps[1] = 4;
        settings.zoomSteps[2] = 5;
        settings.zoomSteps[3] = 7;
        
        // Presets here carry only gain and zoom per exam, with gain dropping from 80 for 'thyriod'
        // to 40 for 'msk'.
        parseSettings("{" +
                "'thyriod':{'gain':80,'zoom':3}," +
                "'smallparts':{'gain':60,'zoom':2}," +
                "'pediatrics':{'gain':60,'zoom':2}," +
                "'vascular':{'gain':60,'zoom':2}," +
                "'carotid':{'gain':60,'zoom':2}," +
                "'breast':{'gain':60,'zoom':2}," +
                "'msk':{'gain':40,'zoom':1}" +
                "}");
    }
}
