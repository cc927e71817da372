/*
 * Configures a WHP-response probe on BaseProbeSettings with harmonic true. angleStep is computed
 * from 25.6, which also becomes centerFreq, and the settings use 128 lines and 512 samples at
 * every level. The FrameProcessor statics shared by all probe objects are overwritten with this
 * probe's tables before the exam presets are parsed. It keeps the base class controller, and
 * unlike WhpAltProbeSettings it does not call setLinear and uses 512 rather than 502 samples per
 * line.
 */
package com.mimero.probe;

public class WhpProbeSettings extends BaseProbeSettings {
	
	protected WhpProbeSettings() {}

	public WhpProbeSettings(String code) {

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
		settings.depthLimits[3] = 55;

		settings.lookup = ParameterLookup.getInstance().lookupByIndex(5);
		settings.sampleRate = 5E07f;

        settings.zoomSteps[0] = 3;
        settings.zoomSteps[1] = 4;
        settings.zoomSteps[2] = 5;
        settings.zoomSteps[3] = 7;

		FrameProcessor.modeParams = 2;

        FrameProcessor.bdParams[0][0] = 6;
        FrameProcessor.bdParams[0][1] = 12;

        FrameProcessor.bdParams[1][0] = 9;
        FrameProcessor.bdParams[1][1] = 15;

        FrameProcessor.bdParams[2][0] = 9;
        FrameProcessor.bdParams[2][1] = 20;

        FrameProcessor.bdParams[3][0] = 9;
        FrameProcessor.bdParams[3][1] = 25;

		// With modeDirty 1, only column 0 of each bdDirty row is written (6, 9, 12, 15); column 1
		// keeps any value left by an earlier probe constructor.
		FrameProcessor.modeDirty = 1;

        FrameProcessor.bdDirty[0][0] = 6;

        FrameProcessor.bdDirty[1][0] = 9;

        FrameProcessor.bdDirty[2][0] = 12;

        FrameProcessor.bdDirty[3][0] = 15;


		// phase and subMode (10 and 14) match WhpAltProbeSettings, not the 8 and 12 of
		// WhpBaseSettings.
		FrameProcessor.phase = 10;

		FrameProcessor.subMode = 14;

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

}
