package com.mimero.probe;

/**
 * SS-1: the 160-line convex array of SS-1S, with its settings.
 */
public class SS1Exam extends WspProbeSettings {
	public SS1Exam(String code) {
		super(code);
	}
}
