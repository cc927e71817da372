/*
 * Keeps a scrolling window of rowCount rows of 128 bytes, held as one shared instance. pushRows
 * takes up to 96 leading rows of a new block and stops at the first row with two or more 0xFF
 * bytes. It scrolls that many rows off the top, appends the new rows at the bottom and returns a
 * copy of the window.
 */
package com.mimero.probe;

public class ScanlineBuffer {

    private static ScanlineBuffer instance = new ScanlineBuffer();
    public static ScanlineBuffer getInstance() {
        return instance;
    }

    protected byte[] buffer;
    protected int rowCount;
    protected int frameSize;

    public ScanlineBuffer() {
        buffer = new byte[512000];
        rowCount = 2000;
        frameSize = 4000;
    }


    public void setFrameSize(int size) {
        if (size > 0 && size != frameSize) {
            frameSize = size;
            // The window is half the size in rows, e.g. 3000 gives 1500 rows, or 192000 bytes, and
            // starts empty again.
            rowCount = frameSize / 2;
            buffer = new byte[rowCount * 128];
        }
    }

    public byte[] pushRows(byte[] data) {
        byte[] result;

        int shiftRows = 0;
        for(int row = 0; row < 96; row ++) {
            int blankDetected = 0;
            for(int col = 0; col < 128; col ++) {
                if((data[row * 128 + col] & 0xff) == 0xff) {
                    blankDetected ++;
                }
            }

            // A row with at least two 0xFF bytes ends the new rows
            if(blankDetected >= 2) {
                break;
            }
            else {
                shiftRows ++;
            }
        }

        if(shiftRows > 0) {
            int shiftCount = shiftRows * 128;
            // Old rows move up in place before the new ones fill the bottom; data must hold at
            // least shiftRows*128 bytes.
            System.arraycopy(buffer, shiftCount, buffer, 0, (rowCount - shiftRows) * 128);
            System.arraycopy(data, 0, buffer, (rowCount - shiftRows) * 128, shiftCount);
        }

        result = new byte[rowCount * 128];
        System.arraycopy(buffer, 0, result, 0, rowCount * 128);

        return result;
    }


}
