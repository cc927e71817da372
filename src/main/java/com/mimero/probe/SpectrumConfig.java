package com.mimero.probe;

/**
 * The Doppler table of a Doppler-capable probe, one entry per gate depth.
 */
public class SpectrumConfig {
    public int count;                       // entries in depths and prfs
    public int[] depths = new int[4];       // gate depth in mm
    public int prf;                         // pulse repetition frequency in Hz, the first of prfs
    public int[] prfs = new int[4];         // pulse repetition frequency in Hz at each depth level
    public float frequency;                 // Doppler transmit frequency in MHz
}
