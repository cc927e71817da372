package com.mimero.probe;

public class DefaultExamination extends Examination {
	public DefaultExamination(String examStr) {
		super(examStr);
	}

	protected DefaultExamination() {
		super();
	}
	
	/**
	 * The frame buffer gets lineCount rows and no extra lines; the position starts at half of
	 * lineCount.
	 */
	@Override
	public Device createController() {
		ProbeController controller = new ProbeController();
		
		controller.params = new FrameBuffer(settings.lineCount, 0);
		controller.config = this;
		controller.setPosition(settings.lineCount / 2);
		
		return controller;
	}
}
