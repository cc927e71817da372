package com.mimero.probe;

/**
 * Every image is width * depth bytes, indexed line * depth + sample.
 */
public class ScanConverter {

	protected int				width;				// the number of scan lines
	protected int				depth;				// the number of samples in
														// each line
	protected float				pitch;
	protected float				tilt;
	protected float				spacing;
	protected byte[]			output;
	protected Entry[]			entries;
	protected byte[]			rotated;
	protected byte[]			mask;
	protected byte[]			composited;

	protected float				steerOffset;
	protected int				steerAngle;

	protected BaseProbeSettings	probe;				// gives the spacing at each depth level
	protected int				level;
	protected boolean			steering;
	protected byte[][]			compoundFrames = new byte[3][];

	protected class Entry {

		int			rowA;
		int			colA;
		int			weightA;
		int			rowB;
		int			colB;
		int			weightB;
		int			sources;
		int			baseWeight;
		int			offsetA;
		int			offsetB;
	}

	public ScanConverter() {

		width = 0;
		depth = 0;
		pitch = 0;
		tilt = 0;
		spacing = 0;
	}

	public ScanConverter(int width, int depth, float pitch, float tilt, float spacing) {

		this.width = width;
		this.depth = depth;
		this.pitch = pitch;
		this.tilt = tilt;
		this.spacing = spacing;
		// These buffers exist only after this constructor or setProbe runs. With the no-argument
		// constructor alone, composite returns null.
		allocate();
	}

	/**
	 * Takes the geometry of a steerable linear probe: its lines and samples, the line pitch
	 * (getPitch), the steer angle of the compound frames (getAngleLimit) and the spacing of
	 * depth level 0; processBiopsy and processCompound follow the level of each frame.
	 */
	public void setProbe(BaseProbeSettings probe) {
		this.probe = probe;
		this.width = probe.settings.lineCount;
		this.depth = probe.settings.sampleCount;
		this.pitch = probe.getPitch();
		this.tilt = probe.getAngleLimit();
		this.spacing = 780000.0f / probe.settings.getSampleRate(0);
		allocate();
	}

	private void allocate() {
		this.output = new byte[this.width * this.depth];
		this.entries = new Entry[this.width * this.depth];
		buildEntries();
		this.rotated = new byte[this.width * this.depth];
		this.mask = new byte[this.width * this.depth];
		this.composited = new byte[this.width * this.depth];
	}

	/**
	 * On a new depth level the spacing changes, so the entries and the steering mask are built
	 * again.
	 */
	protected void setLevel(int type) {
		if (probe == null || type == level)
			return;
		level = type;
		spacing = 780000.0f / probe.settings.getSampleRate(type);
		buildEntries();
		int angle = steerAngle;
		steerAngle = 0;
		setSteering(steerOffset, angle);
	}

	public void enableSteering(boolean enabled) {
		steering = enabled;
	}

	public boolean isSteeringActive() {
		return steering;
	}

	public int getSteeringAngle() {
		return steerAngle;
	}

	/**
	 * A biopsy frame is steered by angle degrees; it is resampled along its lines by rotate and
	 * kept there for composite.
	 */
	public void processBiopsy(byte[] b, int angle, int type) {
		setLevel(type);
		rotate(b, angle);
	}

	/**
	 * compound 1 and 3 mark the frames steered to either side and 2 the straight one; once all
	 * three have come they are blended. While steering is on, the kept biopsy frame is laid over
	 * the needle's band. Returns a frame of its own, since blend and composite reuse their
	 * buffers.
	 */
	public byte[] processCompound(byte[] b, byte compound, int type) {
		setLevel(type);
		if (compound >= 1 && compound <= 3) {
			compoundFrames[compound - 1] = b;
			if (compoundFrames[0] != null && compoundFrames[1] != null && compoundFrames[2] != null)
				b = blend(compoundFrames[0], compoundFrames[1], compoundFrames[2]).clone();
		}
		if (steering)
			b = composite(b).clone();
		return b;
	}

	protected void buildEntries() {

		int aL = 0;
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < depth; j++) {
				float distance = j * spacing;
				// weightA holds 32 minus the fraction of angle in 32nds. For an angle of 2.25 that
				// gives 24, and weightB gets 8.
				float angle = (float) Math.tan(tilt) * distance / pitch;
				int weightA = 32 - (int) ((angle - (int) angle) * 32);
				int colA = (int) (distance / (float) Math.cos(tilt) / spacing + 0.5f);
				int aA = (int) (i + angle);
				int aB = (int) (i - angle);
				int sources = 3;
				int rowA;
				int rowB;

				/*
				 * aA and aB end up holding the weights of the neighbouring
				 * lines, which taper off near the edges of the image.
				 */
				if (colA >= depth || colA < 0) {
					// A column outside the line has no neighbours, so only the centre sample
					// counts.
					rowA = -1;
					aA = 0;
					rowB = -1;
					aB = 0;
					sources = 1;
				} else {

					// The limit is width - 1 because blend also reads line rowA + 1.
					if ((aA >= 0) && (aA < (width - 1))) {
						if (aA < 16) {
							rowA = aA;
						} else if (aA >= (width - 16)) {
							rowA = aA;
							// Near the right edge the weight is the distance to the last line.
							// With width 160 and aA 150, the weight is 9.
							aA = (width - 1 - aA);
						} else {
							rowA = aA;
							aA = 16;
						}
					} else {
						rowA = -1;
						aA = 0;
						sources--;
					}
					if ((aB >= 0) && (aB < (width - 1))) {
						if (aB < 16) {
							rowB = aB;
						} else if (aB >= (width - 16)) {
							rowB = aB;
							aB = (width - 1 - aB);
						} else {
							rowB = aB;
							aB = 16;
						}
					} else {
						rowB = -1;
						aB = 0;
						sources--;
					}
				}
				entries[aL] = new Entry();
				entries[aL].rowA = rowA;
				entries[aL].colA = colA;
				entries[aL].weightA = weightA;
				entries[aL].rowB = rowB;
				entries[aL].colB = colA;
				entries[aL].weightB = 32 - weightA;
				entries[aL].sources = sources;
				entries[aL].baseWeight = 16;
				entries[aL].offsetA = aA;
				entries[aL].offsetB = aB;
				aL++;
			}
		}
	}

	public void setSteering(float steerOffset, int steerAngle) {

		// When steering is unchanged, the existing mask is kept and not rebuilt.
		if (this.steerOffset == steerOffset && this.steerAngle == steerAngle) {
			return;
		}

		this.steerOffset = steerOffset;
		this.steerAngle = steerAngle;

		/*
		 * Clear the previous mask.
		 */
		for (int a = 0; a < (width * depth); a++) {
			mask[a] = 0;
		}

		/*
		 * Only steering angles from -76 to -50 degrees produce a mask.
		 */
		if (steerAngle < -76 || steerAngle > -50) {
			return;
		}

		int x, y, ty, tp;

		float ds = ((float) width / 2 * pitch + steerOffset) / pitch;
		float dt = pitch * (float) Math.tan((float) (steerAngle + 90) / 180.0f * 3.1415927f) / spacing;

		float ddt = (0 - ds) * dt;

		int y1, y2;
		for (x = 0; x < width; x++) {
			tp = x * depth;

			/*
			 * Mark the sample on the steered line
			 */
			y = (int) (ddt + 0.5);
			if (y >= 0 && y < depth) {
				mask[tp + y] = 16;
			}

			/*
			 * Full mask weight
			 */
			int c = 16;

			// The band reaches 24 samples each side of y and is clamped to the line.
			y1 = y - 24;
			if (y1 <= 0) {
				y1 = 0;
			}

			y2 = y + 24;
			if (y2 >= depth) {
				y2 = depth - 1;
			}

			/*
			 * Full weight within 24 samples of the steered line
			 */
			for (ty = y1; ty <= y2; ty++) {
				mask[tp + ty] = 16;
			}

			/*
			 * Ramp the weight down over 16 samples above the band
			 */
			for (ty = y1; (ty >= 0) && (c > 0); ty--, c--) {
				if (ty < depth) {
					mask[tp + ty] = (byte) (c & 0xff);
				}
			}

			/*
			 * Ramp the weight down over 16 samples below the band
			 */
			c = 16;
			// The ramp starts on the band edge at 16 and falls by one per sample.
			for (ty = y2; (ty < depth) && (c > 0); ty++, c--) {
				if (ty >= 0) {
					mask[tp + ty] = (byte) (c & 0xff);
				}
			}
			// Moves the steered position by dt samples per line.
			ddt += dt;
		}
	}

	public byte[] composite(byte[] b1) {

		byte[] b;
		// Returns the shared composited buffer, which the next call overwrites.
		if (b1 == null || mask == null || rotated == null) {
			b = null;
		} else {
			/*
			 * Mask values from 0 to 16 weight the rotated sample; where the
			 * mask is 0 the input sample is kept.
			 */
			for (int i = 0; i < width * depth; i++) {
				if (mask[i] == 0) {
					composited[i] = b1[i];
				} else {
					// Where the mask is nonzero, the brighter value wins. For example, mask 8 and
					// rotated 200 give 100, which is kept only if the input is lower.
					int tf1 = (mask[i] & 0xff) * (rotated[i] & 0xff) / 16;
					if ((tf1 & 0xff) > (b1[i] & 0xff)) {
						composited[i] = (byte) (tf1 & 0xff);
					} else {
						composited[i] = (byte) (b1[i] & 0xff);
					}
				}
			}
			b = composited;
		}
		return b;
	}

	/**
	 * Resamples the image along lines tilted by the given angle.
	 * 
	 * @param b
	 *            the source image.
	 * @param a
	 *            the angle, in degrees.
	 * 
	 * @return the resampled buffer.
	 */
	public byte[] rotate(byte[] b, int a) {
		int x, y;
		// Nearest-neighbour resampling. Samples that fall outside the image become 0, and the
		// result is the shared rotated buffer.
		float a1 = ((float) a / 180.0f * 3.1415927f);
		float c = (1 / (float) Math.cos(a1));

		float pt = spacing * (float) Math.tan(a1) / pitch;
		int tp = 0;
		float i, j;

		int ti;

		for (x = 0; x < width; x++) {
			i = 0.0f;
			j = x;

			for (y = 0; y < depth; y++) {
				ti = (int) (i + 0.5f);
				int tj = (int) (j + 0.5f);

				if ((ti >= 0) && (ti < depth) && (tj >= 0) && (tj < width)) {
					rotated[tp] = b[ti + tj * depth];
				} else {
					rotated[tp] = 0;
				}
				i += c;
				j += pt;
				tp++;
			}
		}
		return rotated;
	}

	byte[] blend(byte[] c1, byte[] c2, byte[] c3) {

		int i, j;
		int p = 0;
		int p1, p2, tf1, tf2;
		int r, g, b;

		int a;

		for (i = 0; i < width; i++) {
			for (j = 0; j < depth; j++) {
				Entry e = entries[p];
				// Weighted average of the centre sample (weight 16) and the interpolated neighbour
				// lines. For example, centre 100 with a neighbour of 200 at weight 16 gives 150.
				a = (c2[p] & 0xff) * e.baseWeight;
				r = e.baseWeight;
				if (e.rowA >= 0) {
					p1 = e.rowA * depth + e.colA;
					p2 = p1 + depth;
					tf1 = c1[p1] & 0xff;
					tf2 = c1[p2] & 0xff;
					g = ((tf1 * e.weightA + tf2 * (32 - e.weightA)) / 32);
					if (g > 255)
						g = 255;
					a += g * e.offsetA;
					r += e.offsetA;
				}
				if (e.rowB >= 0) {
					p1 = e.rowB * depth + e.colB;
					p2 = p1 + depth;
					tf1 = c3[p1] & 0xff;
					tf2 = c3[p2] & 0xff;
					b = ((tf1 * e.weightB + tf2 * (32 - e.weightB)) / 32);
					if (b > 255)
						b = 255;
					a += b * e.offsetB;
					r += e.offsetB;
				}
				a = a / (e.baseWeight + e.offsetA + e.offsetB);
				if (a > 255)
					a = 255;
				output[p] = (byte) (a & 0xff);
				p++;
			}
		}
		return output;
	}
}
