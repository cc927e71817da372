package com.mimero.probe;

public class ConvexScanFactory extends BaseProbeSettings {

	protected ConvexScanFactory() {
	}

	public ConvexScanFactory(String name) {
		super(name);
	}

	protected int mode;

	/**
	 * Selects one of a subclass's presets; this class has only one.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public Device createController() {

		AdvancedImagingSettings s = new AdvancedImagingSettings();
		// Sized from the line count that the preset set.
		s.params = new FrameBuffer(settings.lineCount, 0);
		s.config = this;
		s.setPosition(settings.lineCount / 2);
		return s;
	}
}
