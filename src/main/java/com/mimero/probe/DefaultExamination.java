package com.mimero.probe;

public class DefaultExamination extends Examination {
	public DefaultExamination(String examStr) {
		super(examStr);
	}

	protected DefaultExamination() {
		super();
	}
	
	/**
	 * The frame buffer gets minValue rows and no extra lines; the position starts at half of
	 * minValue.
	 */
	@Override
	public Device createController() {
		ProbeController controller = new ProbeController();
		
		controller.params = new FrameBuffer(settings.minValue, 0);
		controller.config = this;
		controller.setPosition(settings.minValue / 2);
		
		return controller;
	}
}
