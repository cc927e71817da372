package com.mimero.probe;

/**
 * SV-1SA: the micro-convex array of SV-2, with its settings.
 */
public class SV1SAExam extends WmpProbeSettings {
	public SV1SAExam(String code) {
		super(code);
	}
}
