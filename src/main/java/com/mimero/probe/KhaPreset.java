/*
 * Sets up a "KHA" convex preset. Harmonic is on at 21.12, the angle step comes from computeAngle
 * of that same value, depth limits run 20 to 50 and zoom steps run 3 to 7. It then overwrites the
 * shared static FrameProcessor tables that any earlier preset left behind.
 */
package com.mimero.probe;

public class KhaPreset extends ConvexProbe {
	protected KhaPreset() {
	}

	public KhaPreset(String id) {
		super(id);
		
		setResponse("KHA");
		
		settings.maxDepth = 100000f;
		settings.angleStep = computeAngle(21.12f);
		settings.harmonic = true;
		settings.centerFreq = 21.12f;
		settings.lineCount = 160;
		settings.sampleCount = 512;
		settings.samplesPerLine[0] = 512;
		settings.samplesPerLine[1] = 512;
		settings.samplesPerLine[2] = 512;
		settings.samplesPerLine[3] = 512;
		
		settings.depthLimits[0] = 20;
		settings.depthLimits[1] = 30;
		settings.depthLimits[2] = 40;
		settings.depthLimits[3] = 50;
		
		// Uses lookup entry 5, where KcaPreset uses entry 0.
		settings.lookup = ParameterLookup.getInstance().lookupByIndex(5);
		
		settings.sampleRate = 5.0E7f;
		settings.zoomSteps[0] = 3;
		settings.zoomSteps[1] = 4;
		settings.zoomSteps[2] = 5;
		settings.zoomSteps[3] = 7;
		

		// Three filled columns per bdParams row (6, 12, 20) and two per bdDirty row (10, 20). The
		// four rows are identical.
		FrameProcessor.modeParams = 3;

		FrameProcessor.bdParams[0][0] = 6;
		FrameProcessor.bdParams[0][1] = 12;
		FrameProcessor.bdParams[0][2] = 20;
		FrameProcessor.bdParams[1][0] = 6;
		FrameProcessor.bdParams[1][1] = 12;
		FrameProcessor.bdParams[1][2] = 20;
		FrameProcessor.bdParams[2][0] = 6;
		FrameProcessor.bdParams[2][1] = 12;
		FrameProcessor.bdParams[2][2] = 20;
		FrameProcessor.bdParams[3][0] = 6;
		FrameProcessor.bdParams[3][1] = 12;
		FrameProcessor.bdParams[3][2] = 20;

		FrameProcessor.modeDirty = 2;

		FrameProcessor.bdDirty[0][0] = 10;
		FrameProcessor.bdDirty[0][1] = 20;
		FrameProcessor.bdDirty[1][0] = 10;
		FrameProcessor.bdDirty[1][1] = 20;
		FrameProcessor.bdDirty[2][0] = 10;
		FrameProcessor.bdDirty[2][1] = 20;
		FrameProcessor.bdDirty[3][0] = 10;
		FrameProcessor.bdDirty[3][1] = 20;

		FrameProcessor.phase = 10.0f;
		FrameProcessor.subMode = 12.0f;
	}
}
