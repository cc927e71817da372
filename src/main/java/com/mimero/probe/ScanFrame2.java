package com.mimero.probe;

import java.io.Serializable;
import java.util.Date;

/**
 * A class containing a frame of data, along with important information about
 * the frame.
 */
public class ScanFrame2 implements Serializable {

	public Date timestamp;
	public byte[] payload;
	public int depthLevel;
	public int gain;
	public Examination header;

	public boolean isColor() {
		return false;
	}

	public boolean isPw() {
		return false;
	}

	public boolean isPdi() {
		return false;
	}

	public boolean hasImageSettings() {
		// The result is true only when a header is present and it reports gain adjust.
		return this.header != null ? this.header.hasGainAdjust() : false;
	}

	public boolean isBmMode() {
		return false;
	}
}
