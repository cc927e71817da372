/*
 * Supplies the BPD age table and the label name to FetalDistanceMeasure, which turns a measured
 * length into gestational age and due date.
 */
package com.mimero.wirelessusg3;

/**
 * Biparietal diameter with gestational age, from weeks = 9.54 + 1.482 BPD + 0.1676 BPD² with BPD
 * in cm (Hadlock).
 */
public class BpdMeasure extends FetalDistanceMeasure {
    /**
     * Each row is {BPD in mm, weeks*10+days}; 43 mm gives 9.54 + 1.482*4.3 + 0.1676*4.3² ≈ 19.0
     * weeks, stored as 190, and the -1 end rows print "-".
     */
    public static final int[][] ageTable = {
            { 10, -1},
            { 14, 120},
            { 19, 130},
            { 24, 140},
            { 28, 150},
            { 32, 160},
            { 36, 170},
            { 39, 180},
            { 43, 190},
            { 46, 200},
            { 50, 210},
            { 53, 220},
            { 56, 230},
            { 59, 240},
            { 62, 250},
            { 64, 260},
            { 67, 270},
            { 70, 280},
            { 72, 290},
            { 75, 300},
            { 77, 310},
            { 80, 320},
            { 82, 330},
            { 84, 340},
            { 87, 350},
            { 89, 360},
            { 91, 370},
            { 93, 380},
            { 96, 390},
            { 98, 400},
            {102, -1},
    };

    public BpdMeasure() {
        // The name prefixes the label, as in "BPD: 43.0mm".
        super("BPD", ageTable);
    }
}
