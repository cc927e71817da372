package com.mimero.probe;

/**
 * SV-1: the micro-convex array of SV-2, with its settings.
 */
public class SV1Exam extends WmpProbeSettings {
	public SV1Exam(String code) {
		super(code);
	}
}
