/*
 * Sets up a "KLA" convex preset. Its settings block matches WlpAbdomenPreset value for value, and
 * so do its phase 7.5 and subMode 10. Only the base class, the response string and the bdParams
 * and bdDirty numbers differ, and this preset loads no exam JSON.
 */
package com.mimero.probe;

public class KlaPreset extends ConvexProbe {
	protected KlaPreset() {
	}

	public KlaPreset(String id) {
		super(id);
		
		setResponse("KLA");
		
		settings.maxDepth = 100000f;
		// The angle step is derived from the same 33.6 that is stored as centerFreq, so the two
		// should change together.
		settings.angleStep = computeAngle(33.6f);
		settings.harmonic = true;
		settings.centerFreq = 33.6f;
		settings.lineCount = 160;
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

		// Rows are identical: bdParams gets 10/20/30 across three columns, and bdDirty gets 15/30
		// across two, in line with modeDirty = 2.
		FrameProcessor.modeParams = 3;

		FrameProcessor.bdParams[0][0] = 10;
		FrameProcessor.bdParams[0][1] = 20;
		FrameProcessor.bdParams[0][2] = 30;
		FrameProcessor.bdParams[1][0] = 10;
		FrameProcessor.bdParams[1][1] = 20;
		FrameProcessor.bdParams[1][2] = 30;
		FrameProcessor.bdParams[2][0] = 10;
		FrameProcessor.bdParams[2][1] = 20;
		FrameProcessor.bdParams[2][2] = 30;
		FrameProcessor.bdParams[3][0] = 10;
		FrameProcessor.bdParams[3][1] = 20;
		FrameProcessor.bdParams[3][2] = 30;

		FrameProcessor.modeDirty = 2;

		FrameProcessor.bdDirty[0][0] = 15;
		FrameProcessor.bdDirty[0][1] = 30;
		FrameProcessor.bdDirty[1][0] = 15;
		FrameProcessor.bdDirty[1][1] = 30;
		FrameProcessor.bdDirty[2][0] = 15;
		FrameProcessor.bdDirty[2][1] = 30;
		FrameProcessor.bdDirty[3][0] = 15;
		FrameProcessor.bdDirty[3][1] = 30;

		FrameProcessor.phase = 7.5f;
		FrameProcessor.subMode = 10.0f;
	}
}
