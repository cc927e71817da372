/*
 * Sets up a second "WCP" preset. The settings are written first, then the shared static
 * FrameProcessor tables, then the same six-exam JSON as WcpAbdomenPreset goes through
 * parseSettings. Building an instance therefore replaces whatever FrameProcessor values the
 * previously constructed preset set.
 */
package com.mimero.probe;

/**
 * Same "WCP" response as WcpAbdomenPreset, but with 160 lines, deeper limits, two-column
 * FrameProcessor tables and a controller told it is connected when created.
 */
public class WcpGeneralPreset extends BaseProbeSettings {
	protected WcpGeneralPreset() {
	}

	public WcpGeneralPreset(String id) {
		super(id);

		setResponse("WCP");
		settings.maxDepth = 20.0f;
		// A fixed literal, smaller than WcpAbdomenPreset's 2.5399776, paired here with 160 lines
		// instead of 128.
		settings.angleStep = 1.7435839f;
		settings.harmonic = false;
		settings.centerFreq = 0f;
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
		
		settings.sampleRate = 5.0E7f;
		settings.zoomSteps[0] = 11;
		settings.zoomSteps[1] = 16;
		settings.zoomSteps[2] = 20;
		settings.zoomSteps[3] = 25;
		
		// bdParams and bdDirty hold the same two columns per row, and the upper value rises with
		// the row. Row 0 is 20/50, rows 1 to 3 are 30/70, 30/80 and 30/100.
		FrameProcessor.modeParams = 2;

		FrameProcessor.bdParams[0][0] = 20;
		FrameProcessor.bdParams[0][1] = 50;
		FrameProcessor.bdParams[1][0] = 30;
		FrameProcessor.bdParams[1][1] = 70;
		FrameProcessor.bdParams[2][0] = 30;
		FrameProcessor.bdParams[2][1] = 80;
		FrameProcessor.bdParams[3][0] = 30;
		FrameProcessor.bdParams[3][1] = 100;

		FrameProcessor.modeDirty = 2;

		FrameProcessor.bdDirty[0][0] = 20;
		FrameProcessor.bdDirty[0][1] = 50;
		FrameProcessor.bdDirty[1][0] = 30;
		FrameProcessor.bdDirty[1][1] = 70;
		FrameProcessor.bdDirty[2][0] = 30;
		FrameProcessor.bdDirty[2][1] = 80;
		FrameProcessor.bdDirty[3][0] = 30;
		FrameProcessor.bdDirty[3][1] = 100;

		FrameProcessor.phase = 3.5f;
		FrameProcessor.subMode = 5.0f;

		{
			// Same exam table as WcpAbdomenPreset: gain and dr 80 everywhere, focuspos 3 only for
			// 'abdomen', 'harmornic' true for 'cardiac' and 'urology'.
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
	 * onConnectionChanged(true) is called only after super.createController has built the device.
	 */
	@Override
	public Device createController() {
		// The same device object is returned, so the caller receives it already flagged as
		// connected.
		Device device = super.createController();
		device.onConnectionChanged(true);
		return device;
	}
}
