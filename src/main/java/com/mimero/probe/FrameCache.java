/*
 * Process-wide cache of single scan lines. addFrame copies one line out of each incoming
 * ScanFrame2 payload into a list that holds at most 100 entries and drops the oldest first, and
 * snapshot returns a new Snapshot holding the current entries from oldest to newest.
 */
package com.mimero.probe;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps one raw line from each of the most recent frames, at most 100.
 */
public class FrameCache {
    protected static FrameCache instance = new FrameCache();
    public static FrameCache getInstance() {
        return instance;
    }

    protected ArrayList<BModeFrame.Frame> frames = new ArrayList<BModeFrame.Frame>();

    /**
     * An index below 0 becomes 0, and one at or past the last line becomes the last line. For
     * example, with 160 lines an index of 200 becomes 159, so the copy starts at 159*512 = 81408
     * and takes 512 bytes.
     */
    public void addFrame(ScanFrame2 frame, int index) {
        if (index < 0) {
            index = 0;
        } else if (index >= (frame.header.settings.lineCount-1)) {
            index = frame.header.settings.lineCount - 1;
        }
        int samples = frame.header.settings.sampleCount;
        byte[] buf = new byte[samples];
        System.arraycopy(frame.payload, index*samples, buf, 0, samples);
        Date receivedTime = frame.timestamp;
        BModeFrame.Frame frameData = new BModeFrame.Frame(buf, index, receivedTime);
        this.frames.add(frameData);

        // Each call adds exactly one entry, so removing one entry from the front keeps the list at
        // 100.
        if (this.frames.size() > 100) {
            this.frames.remove(0);
        }
    }
    public void clear() {
        this.frames.clear();
    }

    public BModeFrame.Snapshot snapshot() {
        BModeFrame.Snapshot snapshot = new BModeFrame.Snapshot();
        for(int i=0;i<this.frames.size();i++) {
            snapshot.add(this.frames.get(i));
        }
        return snapshot;
    }
}
