package com.mimero.probe;

/**
 * Writes WUP values, including FrameProcessor settings, into shared statics, so the settings
 * object constructed last wins.
 */
public class WupAltSettings extends BaseProbeSettings {

	public WupAltSettings(String argProbeId) {
		super(argProbeId);
		setCode("WUP");
        Constants.curvatureRadius = 100000;
        Constants.scanAngle = computeAngle(180.0f);
        Constants.index8 = true;
        Constants.delta8 = 180.0f;
        Constants.chnlNum = 256;
        Constants.txChannelNum = 256;
        Constants.txLen3[0] = 256;
        Constants.txLen3[1] = 256;
        Constants.txLen3[2] = 256;
        Constants.txLen3[3] = 256;
        Constants.levelDepths[0] = 80;
        Constants.levelDepths[1] = 120;
        Constants.levelDepths[2] = 160;
        Constants.levelDepths[3] = 200;

        Constants.samplingParam = ParameterLookup.getInstance().lookup(1.0f);
        // 40,000,000 Hz, against 5E07 in WupProbeSettings.
        Constants.clockHz = 40000000;
        Constants.b3dArray[0] = 16;
        Constants.b3dArray[1] = 24;
        Constants.b3dArray[2] = 32;
        Constants.b3dArray[3] = 40;
        
        FrameProcessor.modeParams = 2;
        FrameProcessor.bdParams[0][0] = 30; 
        FrameProcessor.bdParams[0][1] = 40; 
        FrameProcessor.bdParams[1][0] = 40; 
        FrameProcessor.bdParams[1][1] = 60; 
        FrameProcessor.bdParams[2][0] = 40; 
        FrameProcessor.bdParams[2][1] = 70; 
        FrameProcessor.bdParams[3][0] = 40; 
        FrameProcessor.bdParams[3][1] = 100;
		// Only column 0 of each bdDirty row is written, matching modeDirty 1.
		FrameProcessor.modeDirty = 1;
        FrameProcessor.bdDirty[0][0] = 40; 
        FrameProcessor.bdDirty[1][0] = 60; 
        FrameProcessor.bdDirty[2][0] = 80; 
        FrameProcessor.bdDirty[3][0] = 100;
		FrameProcessor.phase = 3.5f;
		FrameProcessor.subMode = 5;
	}

    @Override
    public Device createBeamformer() { // Override
    	ImagingSettings rtn = new ImagingSettings(); 
        // Width is fixed at 128 rather than chnlNum (256), and no start position is set.
        rtn.params = new FrameBuffer(128, 0);
        rtn.config = this;
        return rtn;
    }
}
