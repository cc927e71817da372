/*
 * Supplies the sac-diameter age table and the label name to FetalDistanceMeasure.
 */
package com.mimero.wirelessusg3;

/**
 * Gestational sac diameter with gestational age, from days = sac diameter in mm + 30.
 */
public class GsMeasure extends FetalDistanceMeasure {
    /**
     * 12 mm gives 12 + 30 = 42 days, 6w+0d, stored as 60; 15 mm gives 45 days, stored as 63; the
     * -1 rows print "-".
     */
    public static final int[][] ageTable = {
            { 2, -1},
            { 5, 50},
            { 8, 53},
            {12, 60},
            {15, 63},
            {19, 70},
            {22, 73},
            {26, 80},
            {29, 83},
            {33, 90},
            {36, 93},
            {40, 100},
            {43, 103},
            {47, 110},
            {50, 113},
            {54, 120},
            {58, -1},
    };

    public GsMeasure() {
        super("GS", ageTable);
    }
}
