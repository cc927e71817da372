package com.mimero.probe;

/**
 * SS-1A: the 160-line convex array of SS-1S, with its settings.
 */
public class SS1AExam extends WspProbeSettings {
	public SS1AExam(String code) {
		super(code);
	}
}
