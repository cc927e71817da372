package com.mimero.probe;

/**
 * Writes WAP values, including the SpectrumConfig statics, into shared state, so the settings
 * object constructed last wins.
 */
public class WapProbeSettings extends DopplerConfig {
	
	protected WapProbeSettings() { 
	} 

	public WapProbeSettings(String code) {
		super(code);
		setCode("WAP");
		Constants.curvatureRadius = 60;
		Constants.scanAngle = (float)(Math.PI/3);
		Constants.index8 = false;
		Constants.delta8 = 0;
		Constants.chnlNum = 160;
		Constants.txChannelNum = 512;
		Constants.txLen3[0] = 512; 
		Constants.txLen3[1] = 512; 
		Constants.txLen3[2] = 512; 
		Constants.txLen3[3] = 512; 
		Constants.levelDepths[0] = 90;
		Constants.levelDepths[1] = 160;
		Constants.levelDepths[2] = 220;
		Constants.levelDepths[3] = 305;

		Constants.samplingParam = ParameterLookup.getInstance().lookupLevel(5);
		// 40,000,000 Hz, below the 5E07 used by WapAltSettings.
		Constants.clockHz = 40000000;
		Constants.b3dArray[0] = 9;
		Constants.b3dArray[1] = 16;
		Constants.b3dArray[2] = 22;
		Constants.b3dArray[3] = 31; 
		FrameProcessor.modeParams = 2;
		FrameProcessor.bdParams[0][0] = 30;
		FrameProcessor.bdParams[0][1] = 60;
		FrameProcessor.bdParams[1][0] = 40;
		FrameProcessor.bdParams[1][1] = 80;
		FrameProcessor.bdParams[2][0] = 40;
		FrameProcessor.bdParams[2][1] = 100;
		FrameProcessor.bdParams[3][0] = 40;
		FrameProcessor.bdParams[3][1] = 120;
		// Only column 0 of each bdDirty row is written, matching modeDirty 1.
		FrameProcessor.modeDirty = 1;
		FrameProcessor.bdDirty[0][0] = 40;
		FrameProcessor.bdDirty[1][0] = 60;
		FrameProcessor.bdDirty[2][0] = 80;
		FrameProcessor.bdDirty[3][0] = 120;
		FrameProcessor.phase = 3.5f;
		FrameProcessor.subMode = 5;

		// count matches the four entries in depths and limits; limit equals limits[0].
		SpectrumConfig.count = 4; 
		SpectrumConfig.depths[0] = 40; 
		SpectrumConfig.depths[1] = 60; 
		SpectrumConfig.depths[2] = 80; 
		SpectrumConfig.depths[3] = 120;
		SpectrumConfig.limit = 2000;
		SpectrumConfig.limits[0] = 2000;
		SpectrumConfig.limits[1] = 2000;
		SpectrumConfig.limits[2] = 1600;
		SpectrumConfig.limits[3] = 1600;
        SpectrumConfig.scale = 2.5f;

        // stored values, defaulting to positions around the array centre
        PreferenceStore prefStore = PreferenceStore.getInstance(null);
        // These reads must stay after chnlNum is set: with 160 channels the defaults are 64, 96
        // and 80.
        depthSetting = prefStore.getInt(depthKey(), Constants.chnlNum/2 - 16);
        gainSetting = prefStore.getInt(gainKey(), Constants.chnlNum/2 + 16);
        focusSetting = prefStore.getInt(focusKey(), Constants.chnlNum/2);

        setDefaultFocus(60);

        applySettings("{" +
		        "'abdomen':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':3}," +
		        "'gynecology':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}," +
		        "'obstertric':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}," +
		        "'cardiac':{'gain':80,'harmornic':true,'dr':80,'enhLevel':2,'focuspos':2}," +
		        "'urology':{'gain':80,'harmornic':true,'dr':80,'enhLevel':2,'focuspos':2}," +
		        "'kidney':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}" +
                "}");
	}

    @Override
    public Device createBeamformer() { //Override
    	ImageScanner imageScanner = new ImageScanner();
        // Unlike WapAltSettings, the buffer is built here with 32 as its second argument and
        // flipped before the scanner receives it.
        FrameBuffer buffer = new FrameBuffer(Constants.chnlNum, 32);
        buffer.setFlipped(true);
        imageScanner.params = buffer;
        imageScanner.config = this;
        imageScanner.setPosition(Constants.chnlNum/2);
        return imageScanner;
    }
}
