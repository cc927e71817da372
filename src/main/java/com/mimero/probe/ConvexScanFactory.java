package com.mimero.probe;

public class ConvexScanFactory extends BaseProbeSettings {

	protected ConvexScanFactory() {
	}

	public ConvexScanFactory(String name) {
		super(name);
	}

	@Override
	public Device createView() {

		ConvexScanView s = new ConvexScanView();
		// Sized from Constants.lineCount as left by the preset applied last.
		s.params = new FrameBuffer(Constants.lineCount, 0);
		s.config = this;
		s.setPosition(Constants.lineCount / 2);
		return s;
	}
}
