/*
 * Supplies the femur-length age table and the label name to FetalDistanceMeasure, which prints age
 * and due date.
 */
package com.mimero.wirelessusg3;

/**
 * Femur length with gestational age, from weeks = 10.35 + 2.460 FL + 0.170 FL² with FL in cm
 * (Hadlock).
 */
public class FlMeasure extends FetalDistanceMeasure {
    /**
     * Rows are {FL in mm, weeks*10+days}; 43 mm gives 10.35 + 2.460*4.3 + 0.170*4.3² ≈ 24.1 weeks,
     * stored as 240, and the -1 rows at both ends print "-".
     */
    public static final int[][] ageTable = {
            { 7, -1},
            {10, 130},
            {14, 140},
            {17, 150},
            {20, 160},
            {23, 170},
            {26, 180},
            {29, 190},
            {32, 200},
            {35, 210},
            {38, 220},
            {40, 230},
            {43, 240},
            {45, 250},
            {48, 260},
            {50, 270},
            {53, 280},
            {55, 290},
            {57, 300},
            {59, 310},
            {62, 320},
            {64, 330},
            {66, 340},
            {68, 350},
            {70, 360},
            {72, 370},
            {74, 380},
            {76, 390},
            {78, 400},
            {81, -1},
    };

    public FlMeasure() {
        // The label then reads "FL: 43.0mm".
        super("FL", ageTable);
    }
}
