/*
 * Builds a "WCP" preset on BaseProbeSettings. The constructor fills the settings, then the static
 * FrameProcessor tables, and last passes a single-quoted JSON string of per-exam defaults to
 * parseSettings. The object also reports timeline support through supportsTimeLine.
 */
package com.mimero.probe;

public class WcpAbdomenPreset extends BaseProbeSettings {
	protected WcpAbdomenPreset() {
	}

	public WcpAbdomenPreset(String id) {
		super(id);

		setResponse("WCP");
		
		settings.maxDepth = 10.0f;
		// A fixed literal rather than computeAngle. WcpGeneralPreset uses a different literal
		// together with its 160 lines.
		settings.angleStep = 2.5399776f;
		settings.harmonic = false;
		settings.centerFreq = 0f;
		settings.lineCount = 128;
		settings.sampleCount = 512;
		settings.samplesPerLine[0] = 512;
		settings.samplesPerLine[1] = 512;
		settings.samplesPerLine[2] = 512;
		settings.samplesPerLine[3] = 512;
		
		settings.depthLimits[0] = 40;
		settings.depthLimits[1] = 60;
		settings.depthLimits[2] = 80;
		settings.depthLimits[3] = 100;
		
		settings.lookup = ParameterLookup.getInstance().lookupByIndex(5);
		
		settings.sampleRate = 5.0E7f;
		settings.zoomSteps[0] = 5;
		settings.zoomSteps[1] = 8;
		settings.zoomSteps[2] = 10;
		settings.zoomSteps[3] = 13;

		FrameProcessor.modeParams = 3;

		FrameProcessor.bdParams[0][0] = 10;
		FrameProcessor.bdParams[0][1] = 20;
		FrameProcessor.bdParams[0][2] = 40;
		FrameProcessor.bdParams[1][0] = 10;
		FrameProcessor.bdParams[1][1] = 20;
		FrameProcessor.bdParams[1][2] = 40;
		FrameProcessor.bdParams[2][0] = 10;
		FrameProcessor.bdParams[2][1] = 20;
		FrameProcessor.bdParams[2][2] = 40;
		FrameProcessor.bdParams[3][0] = 10;
		FrameProcessor.bdParams[3][1] = 20;
		FrameProcessor.bdParams[3][2] = 40;

		// Set to 3 here, and every bdDirty row is filled in columns 0 to 2 with the same 10/20/40
		// as bdParams. The convex presets use only two bdDirty columns.
		FrameProcessor.modeDirty = 3;

		FrameProcessor.bdDirty[0][0] = 10;
		FrameProcessor.bdDirty[0][1] = 20;
		FrameProcessor.bdDirty[0][2] = 40;
		FrameProcessor.bdDirty[1][0] = 10;
		FrameProcessor.bdDirty[1][1] = 20;
		FrameProcessor.bdDirty[1][2] = 40;
		FrameProcessor.bdDirty[2][0] = 10;
		FrameProcessor.bdDirty[2][1] = 20;
		FrameProcessor.bdDirty[2][2] = 40;
		FrameProcessor.bdDirty[3][0] = 10;
		FrameProcessor.bdDirty[3][1] = 20;
		FrameProcessor.bdDirty[3][2] = 40;

		FrameProcessor.phase = 6.5f;
		FrameProcessor.subMode = 8.0f;

		{
			// All six exams share gain 80, dr 80 and enhLevel 2. focuspos is 3 only for 'abdomen',
			// and 'harmornic' is true only for 'cardiac' and 'urology'. Key spellings are passed
			// to parseSettings exactly as written.
			String json = "{" +
					"'abdomen':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':3}," + 
					"'gynecology':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}," + 
					"'obstertric':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}," + 
					"'cardiac':{'gain':80,'harmornic':true,'dr':80,'enhLevel':2,'focuspos':2}," + 
					"'urology':{'gain':80,'harmornic':true,'dr':80,'enhLevel':2,'focuspos':2}," + 
					"'kidney':{'gain':80,'harmornic':false,'dr':80,'enhLevel':2,'focuspos':2}" + 
					"}";
			parseSettings(json);
		}
	}

    /**
     * A constant true that does not depend on any settings value.
     */
    @Override
    public boolean supportsTimeLine() {
        return true;
    }
}
