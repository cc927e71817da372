/*
 * Configures a WAP-response probe that also carries a Doppler table. The constructor sets the
 * inherited imaging settings, the shared FrameProcessor statics and the Doppler depths and rates.
 * It then restores stored left, right and centre indices from the preference store before applying
 * a default focus and the exam presets. createController builds its own FrameProcessor rather than
 * delegating to the base class, wiring in a flipped FrameBuffer sized by lineCount with a second
 * argument of 32, where the linear probes pass 0.
 */
package com.mimero.probe;

/**
 * Writes WAP values, including the Doppler table, and the FrameProcessor statics, in which the settings
 * object constructed last wins.
 */
public class WapProbeSettings extends DopplerConfig {
	
	protected WapProbeSettings() { 
	} 

	/**
	 * Compared with WapAltSettings, depthLimits end at 220 and 305 instead of 200 and 280,
	 * sampleRate is 40000000 instead of 5E07, and zoomSteps are smaller (9 to 31 instead of 11 to
	 * 36).
	 */
	public WapProbeSettings(String code) {
		super(code);
		setResponse("WAP");
		settings.maxDepth = 60;
		settings.angleStep = (float)(Math.PI/3);
		settings.harmonic = false;
		settings.centerFreq = 0;
		settings.lineCount = 160;
		settings.sampleCount = 512;
		settings.samplesPerLine[0] = 512; 
		settings.samplesPerLine[1] = 512; 
		settings.samplesPerLine[2] = 512; 
		settings.samplesPerLine[3] = 512; 
		settings.depthLimits[0] = 90;
		settings.depthLimits[1] = 160;
		settings.depthLimits[2] = 220;
		settings.depthLimits[3] = 305;

		settings.lookup = ParameterLookup.getInstance().lookupByIndex(5);
		settings.sampleRate = 40000000;
		settings.zoomSteps[0] = 9;
		settings.zoomSteps[1] = 16;
		settings.zoomSteps[2] = 22;
		settings.zoomSteps[3] = 31; 
		FrameProcessor.modeParams = 2;
		FrameProcessor.bdParams[0][0] = 30;
		FrameProcessor.bdParams[0][1] = 60;
		FrameProcessor.bdParams[1][0] = 40;
		FrameProcessor.bdParams[1][1] = 80;
		FrameProcessor.bdParams[2][0] = 40;
		FrameProcessor.bdParams[2][1] = 100;
		FrameProcessor.bdParams[3][0] = 40;
		FrameProcessor.bdParams[3][1] = 120;
		// modeDirty is 1, so only column 0 of each bdDirty row is written; column 1 keeps whatever
		// an earlier probe constructor left in the shared table.
		FrameProcessor.modeDirty = 1;
		FrameProcessor.bdDirty[0][0] = 40;
		FrameProcessor.bdDirty[1][0] = 60;
		FrameProcessor.bdDirty[2][0] = 80;
		FrameProcessor.bdDirty[3][0] = 120;
		FrameProcessor.phase = 3.5f;
		FrameProcessor.subMode = 5;

		// count matches the four entries in depths and prfs; prf equals prfs[0].
		dopplerConfig.count = 4; 
		dopplerConfig.depths[0] = 40; 
		dopplerConfig.depths[1] = 60; 
		dopplerConfig.depths[2] = 80; 
		dopplerConfig.depths[3] = 120;
		dopplerConfig.prf = 2000;
		dopplerConfig.prfs[0] = 2000;
		dopplerConfig.prfs[1] = 2000;
		dopplerConfig.prfs[2] = 1600;
		dopplerConfig.prfs[3] = 1600;
        dopplerConfig.frequency = 2.5f;

        // stored values, defaulting to positions around the array centre
        PreferenceStore prefStore = PreferenceStore.getInstance(null);
        // These reads must stay after lineCount is set: with 160 channels the defaults are 64, 96
        // and 80.
        leftIndex = prefStore.getInt(getLeftKey(), settings.lineCount/2 - 16);
        rightIndex = prefStore.getInt(getRightKey(), settings.lineCount/2 + 16);
        centerIndex = prefStore.getInt(getCenterKey(), settings.lineCount/2);

        // The default focus of 60 is set before parseSettings, so the presets below are applied
        // after this default.
        setDefaultFocus(60);

        parseSettings("{" +
		        "'abdomen':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':3}," +
		        "'gynecology':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}," +
		        "'obstertric':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}," +
		        "'cardiac':{'gain':80,'harmornic':true,'dr':80,'enhLevel':2,'focuspos':2}," +
		        "'urology':{'gain':80,'harmornic':true,'dr':80,'enhLevel':2,'focuspos':2}," +
		        "'kidney':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}" +
                "}");
	}

    @Override
    public Device createController() {
    	// A fresh FrameProcessor is created on each call and bound back to this settings object
    	// through config.
    	Device imageScanner = new com.mimero.probe.FrameProcessor();
        FrameBuffer buffer = new FrameBuffer(settings.lineCount, 32);
        buffer.setFlipped(true);
        imageScanner.params = buffer;
        imageScanner.config = this;
        // Start position is lineCount/2, which is 80 for 160 lines, the same value as the stored
        // centre default.
        imageScanner.setPosition(settings.lineCount/2);
        return imageScanner;
    }
}
