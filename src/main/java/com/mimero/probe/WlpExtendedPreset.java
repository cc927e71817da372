/*
 * Sets up a "WLP" preset on BaseProbeSettings with harmonic on at 38.4, 128 lines, shallow depth
 * limits 20 to 55 and zoom steps 3 to 7. It then overwrites the static FrameProcessor tables and
 * parses the same seven-exam JSON as WlpAbdomenPreset. Its settings, FrameProcessor values and
 * JSON match WlpFullPreset, which additionally fills Doppler values and stored line indices.
 */
package com.mimero.probe;

public class WlpExtendedPreset extends BaseProbeSettings {
        protected WlpExtendedPreset() {
        }

        public WlpExtendedPreset(String id) {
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

            // Two columns per bdParams row, with the upper value rising from 15 in row 0 to 30 in
            // row 3.
            FrameProcessor.modeParams = 2;

            FrameProcessor.bdParams[0][0] = 8;
            FrameProcessor.bdParams[0][1] = 15;
            FrameProcessor.bdParams[1][0] = 10;
            FrameProcessor.bdParams[1][1] = 20;
            FrameProcessor.bdParams[2][0] = 10;
            FrameProcessor.bdParams[2][1] = 25;
            FrameProcessor.bdParams[3][0] = 10;
            FrameProcessor.bdParams[3][1] = 30;

            // With modeDirty = 1, only column 0 of each bdDirty row is written (8, 15, 20, 25).
            // Any other column keeps whatever an earlier preset stored in the shared static array.
            FrameProcessor.modeDirty = 1;

            FrameProcessor.bdDirty[0][0] = 8;
            FrameProcessor.bdDirty[1][0] = 15;
            FrameProcessor.bdDirty[2][0] = 20;
            FrameProcessor.bdDirty[3][0] = 25;

            FrameProcessor.phase = 7.5f;
            FrameProcessor.subMode = 10.0f;

            {
                // Same per-exam table as WlpAbdomenPreset: gain 80 everywhere, with 'msk' the only
                // exam that has 'harmornic' false and dr 80.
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
