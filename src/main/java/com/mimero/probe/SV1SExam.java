package com.mimero.probe;

/**
 * SV-1S: the micro-convex array of SV-2, with its settings.
 */
public class SV1SExam extends WmpProbeSettings {
	public SV1SExam(String code) {
		super(code);
	}
}
