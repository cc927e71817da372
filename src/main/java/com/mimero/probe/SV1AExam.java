package com.mimero.probe;

/**
 * SV-1A: the micro-convex array of SV-2, with its settings.
 */
public class SV1AExam extends WmpProbeSettings {
	public SV1AExam(String code) {
		super(code);
	}
}
