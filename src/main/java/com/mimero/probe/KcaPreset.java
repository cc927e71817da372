/*
 * Sets up a "KCA" preset on a ConvexProbe base. The constructor fills this instance's settings
 * with 160 lines of 512 samples and four ascending depth limits and zoom steps. It then writes the
 * static FrameProcessor tables, so the preset constructed last sets those shared values for every
 * instance.
 */
package com.mimero.probe;

public class KcaPreset extends ConvexProbe {
	/**
	 * Assigns no settings or FrameProcessor values of its own.
	 */
	protected KcaPreset() {
	}

	public KcaPreset(String id) {
		super(id);
		
		setResponse("KCA");
		
		settings.maxDepth = 60.0f;
		// This is a fixed PI/3, about 1.047, not a computeAngle result, and the center frequency
		// stays 0 with harmonic off.
		settings.angleStep = (float) (Math.PI / 3.0);
		settings.harmonic = false;
		settings.centerFreq = 0f;
		settings.lineCount = 160;
		settings.sampleCount = 512;
		settings.samplesPerLine[0] = 512;
		settings.samplesPerLine[1] = 512;
		settings.samplesPerLine[2] = 512;
		settings.samplesPerLine[3] = 512;
		
		settings.depthLimits[0] = 90;
		settings.depthLimits[1] = 120;
		settings.depthLimits[2] = 160;
		settings.depthLimits[3] = 200;
		
		settings.lookup = ParameterLookup.getInstance().lookupByIndex(0);
		
		settings.sampleRate = 5.0E7f;
		settings.zoomSteps[0] = 11;
		settings.zoomSteps[1] = 16;
		settings.zoomSteps[2] = 20;
		settings.zoomSteps[3] = 25;
		
		// Every bdParams row is filled in columns 0 to 2, three entries, the same count as
		// modeParams. Every bdDirty row is filled in columns 0 and 1, two entries, matching
		// modeDirty = 2 below.
		FrameProcessor.modeParams = 3;

		FrameProcessor.bdParams[0][0] = 20;
		FrameProcessor.bdParams[0][1] = 40;
		FrameProcessor.bdParams[0][2] = 70;
		FrameProcessor.bdParams[1][0] = 20;
		FrameProcessor.bdParams[1][1] = 40;
		FrameProcessor.bdParams[1][2] = 70;
		FrameProcessor.bdParams[2][0] = 20;
		FrameProcessor.bdParams[2][1] = 40;
		FrameProcessor.bdParams[2][2] = 70;
		FrameProcessor.bdParams[3][0] = 20;
		FrameProcessor.bdParams[3][1] = 40;
		FrameProcessor.bdParams[3][2] = 70;

		FrameProcessor.modeDirty = 2;

		FrameProcessor.bdDirty[0][0] = 30;
		FrameProcessor.bdDirty[0][1] = 70;
		FrameProcessor.bdDirty[1][0] = 30;
		FrameProcessor.bdDirty[1][1] = 70;
		FrameProcessor.bdDirty[2][0] = 30;
		FrameProcessor.bdDirty[2][1] = 70;
		FrameProcessor.bdDirty[3][0] = 30;
		FrameProcessor.bdDirty[3][1] = 70;

		FrameProcessor.phase = 3.5f;
		FrameProcessor.subMode = 5.0f;
	}
}
