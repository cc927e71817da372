package com.mimero.probe;

/**
 * Gives the scale values of a PDI frame for its table index (SpectrumData.getSpectrumValues).
 */
public interface SpectrumProvider {
	float[] getSpectrum(int index);
}
