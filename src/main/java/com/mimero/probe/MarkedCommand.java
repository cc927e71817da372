/*
 * Passes through the packet built by ScanConfig, except that when the marker is enabled it also
 * sets the 0x10 bit of byte 2.
 */
package com.mimero.probe;

public class MarkedCommand extends ScanConfig {
    protected boolean markerEnabled;

    public void setMarkerEnabled(boolean enabled) {
        this.markerEnabled = enabled;
    }

    @Override
    protected byte[] buildStatusPacket(int examId) {
        byte[] packet = super.buildStatusPacket(examId);
        if (this.markerEnabled) {
            packet[2] = (byte)(packet[2] | 16);
        }
        return packet;
    }
}
