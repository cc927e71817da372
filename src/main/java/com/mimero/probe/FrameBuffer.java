/*
 * Reassembles image frames from a byte stream. append copies incoming bytes into rawBuffer,
 * resynchronizes on an 8-byte marker and cuts 525-byte records, each with a frame id at offset 8,
 * a row number at offset 9 and 512 data bytes from offset 10. Rows fill frameBuffer in order: the
 * first lineCount rows form the image and any extraLines rows after them a separate block.
 * append's return value tells the caller when a frame is done; getFrame and the extra-frame
 * getters then copy it out. rowIndex, lastId and writePos carry parsing state between calls.
 */
package com.mimero.probe;

import java.util.Date;

public class FrameBuffer {
	/**
	 * Number of rows of the current frame stored so far, which is also the row number the next
	 * record must carry.
	 */
	protected int rowIndex;
	protected int bufferSize;
	protected int frameSize;
	protected int lineCount;
	protected int extraLines;
	protected byte[] rawBuffer;
	protected byte[] frameBuffer;
	protected byte[] spareBuffer;
	protected int lastId;
	/**
	 * Count of unparsed bytes held at the front of rawBuffer.
	 */
	protected int writePos;
	protected byte type;
	protected boolean flipped;
	protected boolean smoothed;
	protected Date timestamp;
    
	/**
	 * Allocates no buffers and leaves lineCount at 0.
	 */
	protected FrameBuffer() {
		rowIndex = 0;
        lastId = 0;
	}
	
	public FrameBuffer(int rows, int extra) {
		lineCount = rows;
		extraLines = extra;
		
		writePos = 0;
		// rawBuffer holds twice a frame's data bytes; with 128 rows and no extra lines, bufferSize
		// is 131072 and frameSize 65536.
		bufferSize = (lineCount + extraLines) * 512 * 2;
        rawBuffer = new byte[bufferSize];
        
        frameSize = (lineCount + extraLines) * 512;
        frameBuffer = new byte[frameSize];
        spareBuffer = new byte[frameSize];
	}
	
	public byte getType() {
        return type;
    }
	
	/**
	 * Returns 1 once the first row of a frame is stored. It returns 2 when a new frame begins
	 * after at least lineCount rows, or 3 after lineCount+extraLines rows when extraLines is
	 * positive, and 0 otherwise. A chunk that would fill rawBuffer is dropped whole.
	 */
	public int append(byte[]buf) {
		int st = 0;
		
		if (buf.length + writePos < bufferSize) {
            System.arraycopy(buf, 0, rawBuffer, writePos, buf.length);
            writePos += buf.length;
            
            while (writePos >= 525) {
            	// without a sync marker only the last 7 bytes are kept
            	int endPos = writePos - 7;
            	
            	// i stops 8 bytes before writePos so all eight comparisons stay inside the held
            	// data.
            	for (int i = 0; i <= writePos - 8; i++) {
            		if ((rawBuffer[i + 0] == 'Z') && (rawBuffer[i + 1] == (byte)0xA5) && (rawBuffer[i + 2] == (byte)0xFF) && (rawBuffer[i + 3] == 0) &&
            			(rawBuffer[i + 4] == 'Z') && (rawBuffer[i + 5] == (byte)0xA5) && (rawBuffer[i + 6] == (byte)0xFF) && (rawBuffer[i + 7] == 0)) {
            			endPos = i;
            			break;
            		}
            	}
            	
            	// Moves the marker to the front of rawBuffer, or moves the last 7 bytes there when
            	// no marker was found.
            	if (endPos > 0) {
            		writePos -= endPos;
            		for (int i = 0; i < writePos; i++) {
                        rawBuffer[i] = rawBuffer[i + endPos];
                    }
            		endPos = 0;
            	}
            	
                // endPos is 0 after the shift, so this holds only when at most 8 bytes remain, as
                // with the 7 kept bytes when there is no marker; parsing then waits for more
                // input.
                if (endPos >= writePos - 8) {
                    writePos -= endPos;
                    for (int i = 0; i < writePos; i++) {
                        rawBuffer[i] = rawBuffer[i + endPos];
                    }
                    break;
                } else if (writePos >= 525) {
                	st = 0;
                    int id = rawBuffer[8] & 0xFF;
                    int rowIdx = rawBuffer[9] & 0xFF;
                    
                    // A new id or an unexpected row number ends the current frame, and st is
                    // judged from the rows already stored: with lineCount 128 and no extra lines,
                    // 128 rows give 2 and 100 rows give 0.
                    if (lastId != id || rowIndex != rowIdx) {
                        if (extraLines > 0) {
                        	if (rowIndex >= lineCount + extraLines) {
                        		st = 3;
                        	} else if (rowIndex >= lineCount) {
                        		st = 2;
                        	} else {
                        		st = 0;
                        	}
                        } else if (rowIndex >= lineCount) {
                            st = 2;
                        } else {
                        	st = 0;
                        }
                        
                        lastId = id;
                        rowIndex = 0;
                        // A record that is not row 0 cannot start a frame and is discarded.
                        if (rowIndex != rowIdx) {
                            writePos -= 525;
                            for (int i = 0; i < writePos; i++) {
                                rawBuffer[i] = rawBuffer[i + 525];
                            }
                            if (st >= 2) {
                                break;
                            }
                            continue;
                        }
                        
                        // Row 0 of the new frame stays unconsumed in rawBuffer; on the next append
                        // its id and row match lastId and rowIndex, so it is stored then.
                        if (st >= 2) {
                            break;
                        }
                    }
                    
                    System.arraycopy(rawBuffer, 10, frameBuffer, rowIndex * 512, 512);
                    writePos -= 525;
                    for (int i = 0; i < writePos; i++) {
                        rawBuffer[i] = rawBuffer[i + 525];
                    }
                    
                    rowIndex++;
                    // Returns right after the first row, leaving any further records in rawBuffer
                    // for the next call.
                    if (rowIndex == 1) {
                        type = (byte)(id & 0xFF);
                        timestamp = new Date();
                        return 1;
                    }
                }
            }
        }
		
		return st;
	}
	
	public void setFlipped(boolean value) {
		flipped = value;
	}
	
	/**
	 * Copies rows into a new array in reverse order, so row 0 becomes row rows-1.
	 */
	protected byte[] reverseRows(byte[] data, int rows, int cols) {
    	byte[] newData = new byte[rows * cols];
    	
    	for (int i = 0; i < rows; i++) {
    		System.arraycopy(data, i * cols, newData, (rows - 1 - i) * cols, cols);
    	}
    	
    	return newData;
    }
	
	public void setSmoothed(boolean value) {
		smoothed = value;
	}
	
	/**
	 * Returns a fresh copy of the first lineCount rows. Smoothing runs after flipping and averages
	 * each row with the next one, rounding down, so values 10 and 21 give 15; the last row stays
	 * unchanged.
	 */
	public byte[] getFrame() {
        byte[] frame = new byte[lineCount * 512];
        System.arraycopy(frameBuffer, 0, frame, 0, lineCount * 512);
        
        if (flipped) {
        	frame = reverseRows(frame, lineCount, 512);
        }
        
        if (smoothed) {
        	byte[] newFrame = new byte[lineCount * 512];
        	System.arraycopy(frame, 0, newFrame, 0, lineCount * 512);
        	
        	for (int i = 0; i < lineCount - 1; i++) {
        		for (int j = 0; j < 512; j++) {
        			frame[i*512+j] = (byte)(((newFrame[i*512+j]&0xFF) + (newFrame[i*512+512+j]&0xFF)) / 2 & 0xFF);
        		}
        	}
        }
        
        return frame;
    }
	
	/**
	 * Returns null without extra lines; otherwise it returns a copy of the rows after lineCount,
	 * flipped when the flip flag is set but never smoothed.
	 */
	public byte[] getExtraFrame() {
		if (extraLines <= 0) return null;
		byte[] frame = new byte[extraLines * 512];
		System.arraycopy(frameBuffer, lineCount * 512, frame, 0, extraLines * 512);
		
		if (flipped) {
        	frame = reverseRows(frame, extraLines, 512);
        }
		
		return frame;
	}
	
	/**
	 * Returns the same rows as getExtraFrame but ignores the flip flag.
	 */
	public byte[] getRawExtraFrame() {
		if (extraLines <= 0) return null;
		byte[] frame = new byte[extraLines * 512];
		System.arraycopy(frameBuffer, lineCount * 512, frame, 0, extraLines * 512);
		
		return frame;
	}
}
