package com.mimero.probe;

import android.graphics.Bitmap;

/**
 * A PW frame: the B image with the PW line and gate, the scrolling spectrum and the audio
 * samples of the frame (the 4096-byte header, 16-bit little-endian) played at the PRF.
 */
public class AudioFrame extends ScanFrame {

	public ModeSevenFrameData data;

	@Override
	public boolean isPw() {
		return true;
	}

	public static class ModeSevenFrameData {
		public byte[] header;
		// the PRF of the depth level, the rate of the audio samples
		public int frameSize;
		// rows of 128 bins, oldest first, as ScanlineBuffer keeps them
		public byte[] spectrum;
		public int baseline;
		public int amplitudeRange;
		// gate top, length and bottom in samples
		public int windowStart;
		public int windowLength;
		public int windowEnd;
		// the PW line
		public int startDepth;
		public int steer;
		// the angle correction in degrees
		public int angle;
		// the PW gain
		public int pwGain;
		// the Doppler table entry nearest the gate's depth
		public int frequency;

		public void setHeader(byte[] header) {
			this.header = header;
		}

		/**
		 * The spectrum with time across (one column a row) and the bins down, zero velocity in
		 * the middle.
		 */
		public Bitmap getBitmap() {
			int columns = spectrum.length / amplitudeRange;
			int[] pixels = new int[columns * amplitudeRange];
			for (int x = 0; x < columns; x++) {
				for (int y = 0; y < amplitudeRange; y++) {
					int v = spectrum[x * amplitudeRange + y] & 0xFF;
					pixels[y * columns + x] = 0xFF000000 | (v << 16) | (v << 8) | v;
				}
			}
			return Bitmap.createBitmap(pixels, columns, amplitudeRange, Bitmap.Config.ARGB_8888);
		}
	}
}
