package com.mimero.probe;

/**
 * Sets the WUP shared values but none of the FrameProcessor fields, which keep what another probe
 * last wrote.
 */
public class WupProbeSettings extends LinearProbe {

	public WupProbeSettings(String code) {
		super(code);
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
		Constants.levelDepths[0] = 70;
		Constants.levelDepths[1] = 100;
		Constants.levelDepths[2] = 120;
		Constants.levelDepths[3] = 160;

		Constants.samplingParam = ParameterLookup.getInstance().lookup(1.0f);
		Constants.clockHz = 5E07f;

		Constants.b3dArray[0] = 18;
		Constants.b3dArray[1] = 26;
		Constants.b3dArray[2] = 32;
		Constants.b3dArray[3] = 40;
	}

    @Override
    public Device createBeamformer() { // Override
    	ScanConfig scanner = new ScanConfig();
    	// Buffer width is fixed at 128 here, not taken from chnlNum (256).
    	scanner.params = new FrameBuffer(128, 0);
        scanner.config = this;
        return scanner;
    }
}
