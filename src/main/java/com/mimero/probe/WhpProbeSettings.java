package com.mimero.probe;

/**
 * Writes WHP values into shared statics, so the settings object constructed last wins.
 */
public class WhpProbeSettings extends BaseProbeSettings {
	
	/**
	 * Sets no shared values itself.
	 */
	protected WhpProbeSettings() {}

	public WhpProbeSettings(String code) {

		super(code);

		// Fixed code, applied after super(code) whatever argument was passed.
		setCode("WHP");

        Constants.curvatureRadius = 100000;
        // delta8 repeats this 25.6; change both together.
        Constants.scanAngle = computeAngle(25.6f);
		Constants.index8 = true;
		Constants.delta8 = 25.6f;
		Constants.chnlNum = 128;

		Constants.txChannelNum = 512;

		Constants.txLen3[0] = 512;
		Constants.txLen3[1] = 512;
		Constants.txLen3[2] = 512;
		Constants.txLen3[3] = 512;
		Constants.levelDepths[0] = 20;
		Constants.levelDepths[1] = 30;
		Constants.levelDepths[2] = 40;
		Constants.levelDepths[3] = 55;

		Constants.samplingParam = ParameterLookup.getInstance().lookupLevel(5);
		Constants.clockHz = 5E07f;

        Constants.b3dArray[0] = 3;
        Constants.b3dArray[1] = 4;
        Constants.b3dArray[2] = 5;
        Constants.b3dArray[3] = 7;

		// Two columns per bdParams row, matching modeParams.
		FrameProcessor.modeParams = 2;

        FrameProcessor.bdParams[0][0] = 6;
        FrameProcessor.bdParams[0][1] = 12;

        FrameProcessor.bdParams[1][0] = 9;
        FrameProcessor.bdParams[1][1] = 15;

        FrameProcessor.bdParams[2][0] = 9;
        FrameProcessor.bdParams[2][1] = 20;

        FrameProcessor.bdParams[3][0] = 9;
        FrameProcessor.bdParams[3][1] = 25;

		// Only column 0 of each bdDirty row is written, matching modeDirty 1; column 1 keeps any
		// value an earlier probe left.
		FrameProcessor.modeDirty = 1;

        FrameProcessor.bdDirty[0][0] = 6;

        FrameProcessor.bdDirty[1][0] = 9;

        FrameProcessor.bdDirty[2][0] = 12;

        FrameProcessor.bdDirty[3][0] = 15;


		FrameProcessor.phase = 10;

		FrameProcessor.subMode = 14;

        applySettings("{" +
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
