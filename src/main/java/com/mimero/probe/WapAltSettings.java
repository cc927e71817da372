/*
 * Configures a WAP-response probe. The constructor fills the inherited settings object with depth,
 * line, sample, zoom and lookup values. It then writes the static FrameProcessor tables, which
 * every probe object shares, and loads per-exam presets from a single-quoted JSON-like string.
 * Because those statics are class-wide, constructing this object replaces whatever another probe
 * constructor wrote there earlier. createController reuses the base controller and only flips its
 * frame buffer.
 */
package com.mimero.probe;

public class WapAltSettings extends BaseProbeSettings {
	
	protected WapAltSettings() {}

	/**
	 * Each four-entry array (samplesPerLine, depthLimits, zoomSteps and the rows of the bd tables)
	 * is filled at indices 0 to 3; depthLimits rise from 90 to 280.
	 */
	public WapAltSettings(String code) {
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
		settings.depthLimits[2] = 200;
		settings.depthLimits[3] = 280;
		
		settings.lookup = ParameterLookup.getInstance().lookupByIndex(5);
		settings.sampleRate = 5E07f;

		settings.zoomSteps[0] = 11;
		settings.zoomSteps[1] = 20;
		settings.zoomSteps[2] = 25;
		settings.zoomSteps[3] = 36;

		// modeParams and modeDirty match how many columns of each bdParams and bdDirty row are
		// written: 2 here, so columns 0 and 1.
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
    	Device imageScanner = super.createController();
    	// Flipping is applied to the buffer the base controller returned, so everything else about
    	// the controller stays as the base class built it.
    	imageScanner.params.setFlipped(true);
    	return imageScanner;
    }
}
