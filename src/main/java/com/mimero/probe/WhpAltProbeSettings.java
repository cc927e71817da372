package com.mimero.probe;

/**
 * Writes WHP values into shared statics, enables steering and builds its own receive chain; the
 * settings object constructed last wins.
 */
public class WhpAltProbeSettings extends BaseProbeSettings {
	
	/**
	 * Sets no shared values itself.
	 */
	protected WhpAltProbeSettings() {}

	public WhpAltProbeSettings(String code) {
		super(code);

		setCode("WHP");
		Constants.curvatureRadius = 100000;
		// delta8 repeats this 25.6; change both together.
		Constants.scanAngle = computeAngle(25.6f);
		Constants.index8 = true;
		Constants.delta8 = 25.6f;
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

		FrameProcessor.modeDirty = 2;

        FrameProcessor.bdDirty[0][0] = 4;
        FrameProcessor.bdDirty[0][0] = 9;

        FrameProcessor.bdDirty[1][0] = 6;
        FrameProcessor.bdDirty[1][0] = 12;

        FrameProcessor.bdDirty[2][0] = 9;
        FrameProcessor.bdDirty[2][0] = 15;

        FrameProcessor.bdDirty[3][0] = 9;
        FrameProcessor.bdDirty[3][0] = 20;


		FrameProcessor.phase = 10;

		FrameProcessor.subMode = 14;

        setSteerable(true);

        // Same presets as WLP; only 'msk' turns 'harmornic' off and uses dr 80.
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
        ImagingSettings imageScanner = new ImagingSettings();
        // A new ReceiveChain is created on each call and bound to this probe as the scanner's
        // listener.
        ReceiveChain rc = new ReceiveChain();
        rc.setProbe(this);
        imageScanner.listener = rc;
        // chnlNum is read when this runs; with 128 channels the start position is 64.
        imageScanner.params = new FrameBuffer(Constants.chnlNum, 0);
        imageScanner.config = this;
        imageScanner.setPosition(Constants.chnlNum/2);
        return imageScanner;
    }

    @Override
    public float getApertureRatio() {
        return 0.2f;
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
        // Indices outside 0..7 return 0, the same as index 0; index 5 returns 28.0.
        int[] offsets = {0, 8, 16, 20, 24, 28, 32, 36};
        return index >= 0 && index < 8 ? offsets[index] : 0;
    }

}
