package com.mimero.probe;

/**
 * Writes probe values into shared static fields, so the settings object constructed last decides
 * what every reader sees.
 */
public class WlpProbeSettings extends BaseProbeSettings {
	
	/**
	 * Sets no shared values itself.
	 */
	protected WlpProbeSettings() {}

	public WlpProbeSettings(String code) {
		super(code);

		// Fixed code, applied after super(code) whatever argument was passed.
		setCode("WLP");
		Constants.curvatureRadius = 100000;
		// delta8 repeats this 38.4; change both together.
		Constants.scanAngle = computeAngle(38.4f);
		Constants.index8 = true;
		Constants.delta8 = 38.4f;
		Constants.chnlNum = 128;

		Constants.txChannelNum = 512;

		Constants.txLen3[0] = 502;
		Constants.txLen3[1] = 502;
		Constants.txLen3[2] = 502;
		Constants.txLen3[3] = 502;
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

		// Each bdParams row fills modeParams columns (two here); bdDirty rows likewise fill
		// modeDirty columns.
		FrameProcessor.modeParams = 2;

        FrameProcessor.bdParams[0][0] = 8;
        FrameProcessor.bdParams[0][1] = 15;

        FrameProcessor.bdParams[1][0] = 10;
        FrameProcessor.bdParams[1][1] = 20;

        FrameProcessor.bdParams[2][0] = 10;
        FrameProcessor.bdParams[2][1] = 25;

        FrameProcessor.bdParams[3][0] = 10;
        FrameProcessor.bdParams[3][1] = 30;

		FrameProcessor.modeDirty = 2;

        FrameProcessor.bdDirty[0][0] = 4;
        FrameProcessor.bdDirty[0][1] = 10;

        FrameProcessor.bdDirty[1][0] = 8;
        FrameProcessor.bdDirty[1][1] = 15;

        FrameProcessor.bdDirty[2][0] = 10;
        FrameProcessor.bdDirty[2][1] = 20;

        FrameProcessor.bdDirty[3][0] = 10;
        FrameProcessor.bdDirty[3][1] = 25;

		FrameProcessor.phase = 7.5f;

		FrameProcessor.subMode = 10.0f;

        setSteerable(true);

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

    @Override
    public Device createBeamformer() { //Override
        // chnlNum is read when this runs, so a probe constructed since then changes it; 128
        // channels give start position 64.
        ImagingSettings imageScanner = new ImagingSettings();
        ReceiveChain rc = new ReceiveChain();
        rc.setProbe(this);
        imageScanner.listener = rc;
        imageScanner.params = new FrameBuffer(Constants.chnlNum, 0);
        imageScanner.config = this;
        imageScanner.setPosition(Constants.chnlNum/2);
        return imageScanner;
    }

    @Override
    public float getApertureRatio() {
        return 0.3f;
    }

    @Override
    public float getAngleLimit() {
        return 0.122173056f;
    }

    @Override
    public boolean supportsColorFlow() {
        return true;
    }

    @Override
    public boolean supportsDoppler() {
        return true;
    }

    @Override
    public float getDelayOffset(int index) {
        // Indices outside 0..7 return 0, the same as index 0; index 3 returns 20.0.
        int[] offsets = {0, 8, 16, 20, 24, 28, 32, 36};
        return index >= 0 && index < 8 ? offsets[index] : 0;
    }

}
