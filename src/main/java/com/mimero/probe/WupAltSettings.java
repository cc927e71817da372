/*
 * Configures a WUP-response probe on BaseProbeSettings with harmonic true. angleStep is computed
 * from 180, the same 180 is stored as centerFreq, and the probe uses 256 lines and 256 samples at
 * every level. The constructor also overwrites the FrameProcessor statics shared by all probe
 * objects but parses no exam presets. createController returns a plain ImagingSettings controller
 * bound to this object.
 */
package com.mimero.probe;

public class WupAltSettings extends BaseProbeSettings {

	/**
	 * This is the only constructor, with no protected no-argument form, so any subclass must pass
	 * a probe id to it.
	 */
	public WupAltSettings(String argProbeId) {
		super(argProbeId);
		setResponse("WUP");
        settings.maxDepth = 100000;
        settings.angleStep = computeAngle(180.0f);
        settings.harmonic = true;
        settings.centerFreq = 180.0f;
        settings.lineCount = 256;
        settings.sampleCount = 256;
        settings.samplesPerLine[0] = 256;
        settings.samplesPerLine[1] = 256;
        settings.samplesPerLine[2] = 256;
        settings.samplesPerLine[3] = 256;
        settings.depthLimits[0] = 80;
        settings.depthLimits[1] = 120;
        settings.depthLimits[2] = 160;
        settings.depthLimits[3] = 200;

        settings.lookup = ParameterLookup.getInstance().lookup(1.0f);
        settings.sampleRate = 40000000;
        settings.zoomSteps[0] = 16;
        settings.zoomSteps[1] = 24;
        settings.zoomSteps[2] = 32;
        settings.zoomSteps[3] = 40;
        
        FrameProcessor.modeParams = 2;
        FrameProcessor.bdParams[0][0] = 30; 
        FrameProcessor.bdParams[0][1] = 40; 
        FrameProcessor.bdParams[1][0] = 40; 
        FrameProcessor.bdParams[1][1] = 60; 
        FrameProcessor.bdParams[2][0] = 40; 
        FrameProcessor.bdParams[2][1] = 70; 
        FrameProcessor.bdParams[3][0] = 40; 
        FrameProcessor.bdParams[3][1] = 100;
		// modeDirty is 1, so only column 0 of each bdDirty row is written, rising from 40 to 100;
		// column 1 keeps any earlier value.
		FrameProcessor.modeDirty = 1;
        FrameProcessor.bdDirty[0][0] = 40; 
        FrameProcessor.bdDirty[1][0] = 60; 
        FrameProcessor.bdDirty[2][0] = 80; 
        FrameProcessor.bdDirty[3][0] = 100;
		FrameProcessor.phase = 3.5f;
		FrameProcessor.subMode = 5;
	}

    @Override
    public Device createController() {
    	ImagingSettings rtn = new ImagingSettings(); 
        // Width is fixed at 128 rather than lineCount (256), and no start position is set.
        rtn.params = new FrameBuffer(128, 0);
        rtn.config = this;
        return rtn;
    }
}
