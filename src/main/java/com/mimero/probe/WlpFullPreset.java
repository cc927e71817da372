/*
 * Sets up a "WLP" preset on a DopplerConfig base. Settings and FrameProcessor values match
 * WlpExtendedPreset. The constructor then fills four Doppler depth and prf entries and reads the
 * left, right and center line indices from PreferenceStore. Last, it parses the seven-exam JSON.
 * The index defaults depend on lineCount, so the settings block must run before the preference
 * reads.
 */
package com.mimero.probe;

public class WlpFullPreset extends DopplerConfig {
    protected WlpFullPreset() {
    }

    public WlpFullPreset(String id) {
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

        settings.depthLimits[0] = 20;
        settings.depthLimits[1] = 30;
        settings.depthLimits[2] = 40;
        settings.depthLimits[3] = 55;

        settings.lookup = ParameterLookup.getInstance().lookupByIndex(5);

        settings.sampleRate = 5.0E7f;
        settings.zoomSteps[0] = 3;
        settings.zoomSteps[1] = 4;
        settings.zoomSteps[2] = 5;
        settings.zoomSteps[3] = 7;

        FrameProcessor.modeParams = 2;

        FrameProcessor.bdParams[0][0] = 8;
        FrameProcessor.bdParams[0][1] = 15;
        FrameProcessor.bdParams[1][0] = 10;
        FrameProcessor.bdParams[1][1] = 20;
        FrameProcessor.bdParams[2][0] = 10;
        FrameProcessor.bdParams[2][1] = 25;
        FrameProcessor.bdParams[3][0] = 10;
        FrameProcessor.bdParams[3][1] = 30;

        // Only column 0 of each bdDirty row is written below, and those four values are reused as
        // the Doppler depths.
        FrameProcessor.modeDirty = 1;

        FrameProcessor.bdDirty[0][0] = 8;
        FrameProcessor.bdDirty[1][0] = 15;
        FrameProcessor.bdDirty[2][0] = 20;
        FrameProcessor.bdDirty[3][0] = 25;

        FrameProcessor.phase = 7.5f;
        FrameProcessor.subMode = 10.0f;

        // Four entries, matching the four depths and prfs entries. The depths repeat the
        // bdDirty values 8, 15, 20, 25.
        dopplerConfig.count = 4;
        dopplerConfig.depths[0] = 8;
        dopplerConfig.depths[1] = 15;
        dopplerConfig.depths[2] = 20;
        dopplerConfig.depths[3] = 25;

        dopplerConfig.prf = 4000;
        dopplerConfig.prfs[0] = 4000;
        dopplerConfig.prfs[1] = 4000;
        dopplerConfig.prfs[2] = 4000;
        dopplerConfig.prfs[3] = 4000;
        // The single prf and all four per-depth prfs are 4000.
        dopplerConfig.frequency = 6.25f;

        // Stored line indices, defaulting to around the middle line
        PreferenceStore prefs = PreferenceStore.getInstance(null);
        // With lineCount 128, integer division gives defaults of left 48, right 80 and center 64,
        // so left and right sit 16 lines either side of the center.
        leftIndex = prefs.getInt(getLeftKey(), settings.lineCount/2 - 16);
        rightIndex = prefs.getInt(getRightKey(), settings.lineCount/2 + 16);
        centerIndex = prefs.getInt(getCenterKey(), settings.lineCount / 2);

        {
            // Same seven-exam table as WlpAbdomenPreset and WlpExtendedPreset, applied after the
            // Doppler values and line indices are set.
            String json = "{" +
                    "'thyriod':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':3}," +
                    "'smallparts':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':2}," +
                    "'pediatrics':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':2}," +
                    "'vascular':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':3}," +
                    "'carotid':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':3}," +
                    "'breast':{'gain':80,'harmornic':true,'dr':70,'enhLevel':2,'focuspos':2}," +
                    "'msk':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}" +
                    "}";
            parseSettings(json);
        }
    }
}
