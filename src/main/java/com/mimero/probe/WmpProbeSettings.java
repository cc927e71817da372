package com.mimero.probe;

/**
 * Sets the WMP shared values but none of the FrameProcessor fields, which keep what another probe
 * last wrote.
 */
public class WmpProbeSettings extends LinearProbe {
	
	protected WmpProbeSettings() {}

	public WmpProbeSettings(String code) {
		super(code);
		setCode("WMP");
		Constants.curvatureRadius = 16;
		// Given directly in radians; delta8 stays 0 while index8 is false.
		Constants.scanAngle = 1.3962634f;
		Constants.index8 = false;
		Constants.delta8 = 0.0f;
		Constants.chnlNum = 128;
		Constants.txChannelNum = 512;
		// Unlike the other probes, txLen3 grows with level: 280, 392, 450, 512.
		Constants.txLen3[0] = 280; 
		Constants.txLen3[1] = 392; 
		Constants.txLen3[2] = 450; 
		Constants.txLen3[3] = 512;
		Constants.levelDepths[0] = 100;
		Constants.levelDepths[1] = 140;
		Constants.levelDepths[2] = 160;
		Constants.levelDepths[3] = 180;

		Constants.samplingParam = ParameterLookup.getInstance().lookup(1.0f);
		Constants.clockHz = 2.222222E06f;

		Constants.b3dArray[0] = 1;
		Constants.b3dArray[1] = 1;
		Constants.b3dArray[2] = 1;
		Constants.b3dArray[3] = 1;
		applySettings("{" +
				"'abdomen':{'gain':80,'zoom':3}," +
				"'gynecology':{'gain':60,'zoom':2}," +
				"'obstertric':{'gain':60,'zoom':2}," +
				"'cardiac':{'gain':60,'zoom':2}," +
				"'urology':{'gain':60,'zoom':2}," +
				"'kidney':{'gain':40,'zoom':1}" +
				"}");
	}

	@Override
    public Device createBeamformer() { // Override
        final MarkedCommand scanner = new MarkedCommand();
        scanner.setMarkerEnabled(true);
        scanner.params = new FrameBuffer(Constants.chnlNum, 0);
        scanner.config = this;
        // With 128 channels the start position is 64.
        scanner.setPosition(Constants.chnlNum/2);
        return scanner;
    }
    
}
