/*
 * Supplies the CRL age table and the label name to FetalDistanceMeasure.
 */
package com.mimero.wirelessusg3;

/**
 * Crown-rump length with gestational age, from days = 8.052 * sqrt(CRL mm) + 23.73 (Robinson).
 */
public class CrlMeasure extends FetalDistanceMeasure {
    /**
     * Ages step by 3 or 4 days, so 73 reads 7w+3d; 24 mm gives 8.052*sqrt(24) + 23.73 ≈ 63 days, 9
     * weeks, stored as 90, and -1 rows print "-".
     */
    public static final int[][] ageTable = {
            { 3, -1},
            { 5, 60},
            { 7, 63},
            {10, 70},
            {12, 73},
            {16, 80},
            {19, 83},
            {24, 90},
            {28, 93},
            {33, 100},
            {37, 103},
            {44, 110},
            {49, 113},
            {56, 120},
            {62, 123},
            {70, 130},
            {76, 133},
            {85, 140},
            {92, -1},
    };

    public CrlMeasure() {
        super("CRL", ageTable);
    }
}
