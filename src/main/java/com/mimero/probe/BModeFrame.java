package com.mimero.probe;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

/**
 * A live frame in B/M mode. It carries the B image and, as its timeline, the line at the chosen
 * position from each of the recent frames (FrameCache), drawn side by side as the M-mode strip.
 */
public class BModeFrame extends ScanFrame2 {

	public Snapshot timeline;

	/**
	 * Adds the frame's line at position to the FrameCache and returns the frame with the cache's
	 * lines as its timeline. A ScanFrame, which carries the image settings, gives an
	 * EnhancedBModeFrame.
	 */
	public static BModeFrame convert(ScanFrame2 frame, int position) {
		BModeFrame bmodeFrame;
		if (frame instanceof ScanFrame)
			bmodeFrame = new EnhancedBModeFrame((ScanFrame) frame);
		else
			bmodeFrame = new BModeFrame();

		bmodeFrame.timestamp = frame.timestamp;
		bmodeFrame.payload = frame.payload;
		bmodeFrame.depthLevel = frame.depthLevel;
		bmodeFrame.gain = frame.gain;
		bmodeFrame.header = frame.header;

		FrameCache cache = FrameCache.getInstance();
		cache.addFrame(frame, position);
		bmodeFrame.timeline = cache.snapshot();
		return bmodeFrame;
	}

	public boolean isEnhanced() {
		return false;
	}

	@Override
	public boolean isBmMode() {
		return true;
	}

	/**
	 * One line of one frame, with the line's index and the frame's time.
	 */
	public static class Frame {
		public byte[] line;
		public int index;
		public Date time;

		public Frame(byte[] line, int index, Date time) {
			this.line = line;
			this.index = index;
			this.time = time;
		}
	}

	/**
	 * The cached lines, oldest first. The image has one column per place in the cache (100), so
	 * column x, and x percent of a view the image is stretched over, is the x-th line.
	 */
	public static class Snapshot {
		protected ArrayList<Frame> frames = new ArrayList<Frame>();

		public void add(Frame frame) {
			frames.add(frame);
		}

		public Bitmap getImage() {
			int height = frames.isEmpty() ? 1 : frames.get(0).line.length;
			Bitmap image = Bitmap.createBitmap(100, height, Bitmap.Config.ARGB_8888);
			int[] column = new int[height];
			for (int x = 0; x < frames.size() && x < 100; x++) {
				byte[] line = frames.get(x).line;
				for (int y = 0; y < height && y < line.length; y++) {
					int v = line[y] & 0xFF;
					column[y] = 0xFF000000 | (v << 16) | (v << 8) | v;
				}
				image.setPixels(column, 0, 1, x, 0, 1, height);
			}
			return image;
		}

		/**
		 * The time of the x-th line, or null where the cache holds none.
		 */
		public Date dateAt(int x) {
			if (x < 0 || x >= frames.size())
				return null;
			return frames.get(x).time;
		}
	}
}
