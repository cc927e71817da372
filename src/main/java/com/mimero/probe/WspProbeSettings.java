/*
 * Configures a WSP-response probe on BaseProbeSettings with harmonic false, using 160 lines, 512
 * samples per line and depthLimits 90 to 200. It then overwrites the FrameProcessor statics shared
 * by all probe objects and parses the exam presets. It is the only settings class in this package
 * listing that writes three columns into each bdParams row. createController takes the base
 * controller and flips its frame buffer.
 */
package com.mimero.probe;

public class WspProbeSettings extends BaseProbeSettings {
	
	protected WspProbeSettings() {}

	public WspProbeSettings(String code) {
		super(code);
		
        this.setResponse("WSP");
        settings.maxDepth = 60;
        // Given directly in radians, PI/3 being about 1.047; with harmonic false, centerFreq is 0 and
        // computeAngle is not used.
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
        settings.depthLimits[1] = 130;
        settings.depthLimits[2] = 160;
        settings.depthLimits[3] = 200;
        
        settings.lookup = ParameterLookup.getInstance().lookupByIndex(5);
        // 5000000*10.0f evaluates in float to 5.0E7, the same rate the other probes write as
        // 5E07f.
        settings.sampleRate = 5000000*10.0f;
        
        settings.zoomSteps[0] = 11;
        settings.zoomSteps[1] = 16;
        settings.zoomSteps[2] = 20;
        settings.zoomSteps[3] = 25;
        
        // modeParams 3 pairs with three columns (0, 1, 2) written in each bdParams row; modeDirty
        // below is 2, and two columns of bdDirty are written.
        FrameProcessor.modeParams = 3;
		
        FrameProcessor.bdParams[0][0] = 20;
        FrameProcessor.bdParams[0][1] = 40;
        FrameProcessor.bdParams[0][2] = 60;

        FrameProcessor.bdParams[1][0] = 30;
        FrameProcessor.bdParams[1][1] = 50;
        FrameProcessor.bdParams[1][2] = 70;

        FrameProcessor.bdParams[2][0] = 30;
        FrameProcessor.bdParams[2][1] = 50;
        FrameProcessor.bdParams[2][2] = 80;

        FrameProcessor.bdParams[3][0] = 30;
        FrameProcessor.bdParams[3][1] = 60;
        FrameProcessor.bdParams[3][2] = 100;
		
		FrameProcessor.modeDirty = 2;
		
        FrameProcessor.bdDirty[0][0] = 30;
        FrameProcessor.bdDirty[0][1] = 50;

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
        // Only the buffer's orientation changes; the rest of the controller stays as the base
        // class built it.
        imageScanner.params.setFlipped(true);
        return imageScanner;
    }

}
