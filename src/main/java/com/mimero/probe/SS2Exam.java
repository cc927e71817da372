package com.mimero.probe;

/**
 * SS-2: the 128-line convex array of SS-2S, with its settings.
 */
public class SS2Exam extends WspAltSettings {
	public SS2Exam(String code) {
		super(code);
	}
}
