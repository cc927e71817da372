package com.mimero.probe;

/**
 * Grey maps of 256 entries: input level to displayed level, along a power curve.
 */
public class ParameterLookup {

    private static ParameterLookup instance = new ParameterLookup();

    public static ParameterLookup getInstance() {
        return instance;
    }

    /**
     * Map number index of the presets: 0 is linear, each step raises the exponent by 0.1, so
     * index 5 equals lookup(1.5f).
     */
    public int[] lookupByIndex(int index) {
        return lookup(1.0f + index / 10.0f);
    }

    /**
     * level = 255 * (input / 255) ^ gamma; gamma 1.0 is linear, larger values darken the mid
     * greys.
     */
    public int[] lookup(float gamma) {
        int[] map = new int[256];
        for (int i = 0; i < 256; i++) {
            map[i] = (int) (255.0 * Math.pow(i / 255.0, gamma) + 0.5);
        }
        return map;
    }
}
