package com.mimero.wirelessusg3;

import java.util.Date;

/**
 * Heart rate sample in the collection.
 */
public class HeartSample {
    /**
     * Time the sample was taken. Heart rate is computed from the millisecond difference between
     * two of these.
     */
    public Date timestamp;
}
