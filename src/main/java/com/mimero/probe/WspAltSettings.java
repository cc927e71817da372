package com.mimero.probe;

/**
 * Writes WSP values into shared statics with 128 channels, not 160, so the settings object
 * constructed last wins.
 */
public class WspAltSettings extends BaseProbeSettings {
	
	/**
	 * Sets no shared values itself.
	 */
	protected WspAltSettings() {}

	public WspAltSettings(String code) {
		super(code);
		setCode("WSP");
		Constants.curvatureRadius = 60;
		// Given in radians (PI/3, about 1.047); delta8 stays 0 while index8 is false.
		Constants.scanAngle = (float)(Math.PI/3);
		Constants.index8 = false;
		Constants.delta8 = 0;
		Constants.chnlNum = 128;
		Constants.txChannelNum = 512;
		Constants.txLen3[0] = 512;
		Constants.txLen3[1] = 512;
		Constants.txLen3[2] = 512;
		Constants.txLen3[3] = 512;
		Constants.levelDepths[0] = 90;
		Constants.levelDepths[1] = 120;
		Constants.levelDepths[2] = 160;
		Constants.levelDepths[3] = 200;
		Constants.samplingParam = ParameterLookup.getInstance().lookupLevel(5);
		Constants.clockHz = 5E07f;
		Constants.b3dArray[0] = 11;
		Constants.b3dArray[1] = 16;
		Constants.b3dArray[2] = 20;
		Constants.b3dArray[3] = 25;
		// Two columns per row in both bdParams and bdDirty, matching modeParams and modeDirty; the
		// two tables hold equal values.
		FrameProcessor.modeParams = 2;
		FrameProcessor.bdParams[0][0] = 20;
		FrameProcessor.bdParams[0][1] = 60;
		FrameProcessor.bdParams[1][0] = 30;
		FrameProcessor.bdParams[1][1] = 70;
		FrameProcessor.bdParams[2][0] = 40;
		FrameProcessor.bdParams[2][1] = 80;
		FrameProcessor.bdParams[3][0] = 50;
		FrameProcessor.bdParams[3][1] = 100;
		FrameProcessor.modeDirty = 2;
		FrameProcessor.bdDirty[0][0] = 20;
		FrameProcessor.bdDirty[0][1] = 60;
		FrameProcessor.bdDirty[1][0] = 30;
		FrameProcessor.bdDirty[1][1] = 70;
		FrameProcessor.bdDirty[2][0] = 40;
		FrameProcessor.bdDirty[2][1] = 80;
		FrameProcessor.bdDirty[3][0] = 50;
		FrameProcessor.bdDirty[3][1] = 100;
		FrameProcessor.phase = 3.5f;
		FrameProcessor.subMode = 5;

        applySettings("{" +
                "'abdomen':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':3}," +
                "'gynecology':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}," +
                "'obstertric':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}," +
                "'cardiac':{'gain':80,'harmornic':true,'dr':80,'enhLevel':2,'focuspos':2}," +
                "'urology':{'gain':80,'harmornic':true,'dr':80,'enhLevel':2,'focuspos':2}," +
                "'kidney':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}" +
                "}");
	}
	
}
