/*
 * Configures a WMP-response probe on LinearProbe with harmonic false: a fixed angleStep in
 * radians, 128 lines, samples per line growing with level, depthLimits 100 to 180 and a zoomSteps
 * value of 1 at every level. It writes no FrameProcessor statics. createController returns a
 * MarkedCommand with its marker enabled, a buffer sized by lineCount and a start position of 64.
 */
package com.mimero.probe;

public class WmpProbeSettings extends LinearProbe {
	
	protected WmpProbeSettings() {}

	public WmpProbeSettings(String code) {
		super(code);
		setResponse("WMP");
		settings.maxDepth = 16;
		// Given directly in radians; centerFreq stays 0 while harmonic is false.
		settings.angleStep = 1.3962634f;
		settings.harmonic = false;
		settings.centerFreq = 0.0f;
		settings.lineCount = 128;
		settings.sampleCount = 512;
		// Unlike the other probes, samplesPerLine grows with level: 280, 392, 450, 512.
		settings.samplesPerLine[0] = 280; 
		settings.samplesPerLine[1] = 392; 
		settings.samplesPerLine[2] = 450; 
		settings.samplesPerLine[3] = 512;
		settings.depthLimits[0] = 100;
		settings.depthLimits[1] = 140;
		settings.depthLimits[2] = 160;
		settings.depthLimits[3] = 180;

		settings.lookup = ParameterLookup.getInstance().lookup(1.0f);
		settings.sampleRate = 2.222222E06f;

		settings.zoomSteps[0] = 1;
		settings.zoomSteps[1] = 1;
		settings.zoomSteps[2] = 1;
		settings.zoomSteps[3] = 1;
		// Presets here set only gain and zoom, running from 80 and 3 for 'abdomen' down to 40 and
		// 1 for 'kidney'.
		parseSettings("{" +
				"'abdomen':{'gain':80,'zoom':3}," +
				"'gynecology':{'gain':60,'zoom':2}," +
				"'obstertric':{'gain':60,'zoom':2}," +
				"'cardiac':{'gain':60,'zoom':2}," +
				"'urology':{'gain':60,'zoom':2}," +
				"'kidney':{'gain':40,'zoom':1}" +
				"}");
	}

	@Override
    public Device createController() {
        final MarkedCommand scanner = new MarkedCommand();
        scanner.setMarkerEnabled(true);
        scanner.params = new FrameBuffer(settings.lineCount, 0);
        scanner.config = this;
        scanner.setPosition(settings.lineCount/2);
        return scanner;
    }
    
}
