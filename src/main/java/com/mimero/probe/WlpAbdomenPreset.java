/*
 * The constructor runs in a fixed order: instance settings, then the static FrameProcessor tables,
 * then the embedded exam JSON through parseSettings. The settings block is value for value that of
 * KlaPreset. The overridden createController returns the base device after marking it connected.
 */
package com.mimero.probe;

/**
 * "WLP" preset with 160 lines and a controller told it is connected when created. It overwrites the static FrameProcessor
 * fields and loads per-exam gain, 'harmornic', dr, enhLevel and focuspos values.
 */
public class WlpAbdomenPreset extends BaseProbeSettings {
    protected WlpAbdomenPreset() {
    }

    public WlpAbdomenPreset(String id) {
        super(id);

        setResponse("WLP");

        settings.maxDepth = 100000.0f;
        settings.angleStep = computeAngle(33.6f);
        settings.harmonic = true;
        settings.centerFreq = 33.6f;
        settings.lineCount = 160;
        settings.sampleCount = 512;
        settings.samplesPerLine[0] = 512;
        settings.samplesPerLine[1] = 512;
        settings.samplesPerLine[2] = 512;
        settings.samplesPerLine[3] = 512;

        settings.depthLimits[0] = 40;
        settings.depthLimits[1] = 60;
        settings.depthLimits[2] = 80;
        settings.depthLimits[3] = 100;

        settings.lookup = ParameterLookup.getInstance().lookupByIndex(5);

        settings.sampleRate = 5.0E7f;
        settings.zoomSteps[0] = 5;
        settings.zoomSteps[1] = 8;
        settings.zoomSteps[2] = 10;
        settings.zoomSteps[3] = 13;

        // bdParams rows differ here and rise with the row: 6/15/25 for row 0 up to 10/25/40 for
        // row 3. bdDirty gets only two columns per row, as modeDirty = 2 indicates.
        FrameProcessor.modeParams = 3;

        FrameProcessor.bdParams[0][0] = 6;
        FrameProcessor.bdParams[0][1] = 15;
        FrameProcessor.bdParams[0][2] = 25;
        FrameProcessor.bdParams[1][0] = 10;
        FrameProcessor.bdParams[1][1] = 20;
        FrameProcessor.bdParams[1][2] = 30;
        FrameProcessor.bdParams[2][0] = 10;
        FrameProcessor.bdParams[2][1] = 25;
        FrameProcessor.bdParams[2][2] = 35;
        FrameProcessor.bdParams[3][0] = 10;
        FrameProcessor.bdParams[3][1] = 25;
        FrameProcessor.bdParams[3][2] = 40;

        FrameProcessor.modeDirty = 2;

        FrameProcessor.bdDirty[0][0] = 6;
        FrameProcessor.bdDirty[0][1] = 15;
        FrameProcessor.bdDirty[1][0] = 10;
        FrameProcessor.bdDirty[1][1] = 20;
        FrameProcessor.bdDirty[2][0] = 15;
        FrameProcessor.bdDirty[2][1] = 25;
        FrameProcessor.bdDirty[3][0] = 15;
        FrameProcessor.bdDirty[3][1] = 30;

        FrameProcessor.phase = 7.5f;
        FrameProcessor.subMode = 10.0f;

        {
            // Seven exams. Every exam uses gain 80. 'msk' alone has 'harmornic' false and dr 80,
            // while the others have dr 70. focuspos is 3 for 'thyriod', 'vascular' and 'carotid',
            // and 2 for the rest.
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

    /**
     * onConnectionChanged(true) is called on the device that super.createController returns.
     */
    @Override
    public Device createController() {
        Device device = super.createController();
        device.onConnectionChanged(true);
        return device;
    }
}
