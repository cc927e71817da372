package com.mimero.probe;

/**
 * Opens its ProbeConnection thread in the constructor; shutdown stops it.
 */
public class ProbeController extends Device {
	@Override
	public int getDepthLevel() {
		// Reports the zoom level last read from the probe; handleData stores it as the frame's
		// depthLevel.
		return zoomLevel;
	}

	protected boolean beamRequest;
	protected boolean beamOn;
	protected int countdown;
	protected int gain;
	protected int zoom;
	protected int zoomLevel;
	protected int probeGain;
	
	protected ProbeConnection connection;
	
	public ProbeController() {
		connection = new ProbeConnection(this);
		connection.start();
	}

	/**
	 * On connect, restores the stored settings and requests beam off. setGain takes the stored
	 * gain (30..105); setDepthLevel takes the stored zoom (0..3).
	 */
	@Override
	public void onConnectionChanged(boolean value) {
		super.onConnectionChanged(value);
		
		if (value) {
			final int savedGain = config.getGain();
            final int zm = config.getZoom();
        
            setGain(savedGain);
            setDepthLevel(zm);
            setLive(false);
		}
	}
	
	/**
	 * append returns 2 or 3 only when a frame has been completed.
	 */
	@Override
	public void handleData(byte[] bytes) {
    	if (params.append(bytes) >= 2) {
    		ScanFrame2 frame = new ScanFrame2();
    		
    		frame.timestamp = params.timestamp;
    		frame.header = config;
    		frame.payload = params.getFrame();
    		
    		frame.depthLevel = getDepthLevel();
    		frame.gain = getProbeGain();
    		
    		if (state == 1) {
    			frame = BModeFrame.convert(frame, getPosition());
    		}
    		
    		if (callback != null) {
    			callback.sendData(frame);
    		}
    	}
	}

	/**
	 * Alert layout: byte 2 bit 7 is beam on and its low two bits the zoom level; byte 3's low 7
	 * bits map linearly onto 30..105, rounded: 0 gives 30, 127 gives 105, 64 gives 68.
	 */
	@Override
	public void handleAlert(byte[] bytes) {
		if (bytes.length < 4)
			return;
		
		if (bytes[0] == 0x5A && bytes[1] == (byte)0xA5) {
        	boolean oldOn = beamOn;
        	
			if ((bytes[2] & 0x80) != 0) {
        		beamOn = true;
        	} else {
        		beamOn = false;
        	}
        	
			zoomLevel = bytes[2] & 3;
			probeGain = (int)(((float)(bytes[3] & 0x7F) / 127.0 * (105 - 30) + 30) + 0.5);
			
			if (oldOn != beamOn && callback != null) {
				callback.sendMode(beamOn);
			}
		}
	}

	protected void sendCommand(boolean on) {
		byte[] cmd = {0x5A, (byte)0xA5, (byte)0, (byte)0};
		
		if (on) {
			cmd[2] |= 0x80;
		}
		
		cmd[2] |= (zoom & 3);
		
		// Inverse of the alert mapping: gain 30 gives 0, 105 gives 127, 80 gives 85.
		byte gb = (byte)(((float)(gain - 30) / (105 - 30.0) * 127.0) + 0.5);
		
		cmd[3] |= (gb & 0x7F);
		
		connection.sendBytes(cmd);
	}
	
	@Override
	public void setLive(boolean value) {
		beamRequest = value;
		countdown = 8;
		sendCommand(beamRequest);
	}

	/**
	 * Clamps the depth level to 0..3 and stores it as zoom.
	 */
	@Override
	public void setDepthLevel(int value) {
		if (value < 0) {
			value = 0;
		} else if (value > 3) {
			value = 3;
		}
		
		zoom = value;
		
		sendCommand(beamOn);
		config.setZoom(zoom);
	}

	@Override 
	public void shutdown() {
		super.shutdown();
		connection.stop();
	}

	@Override
	public void toggleFreeze() {
		toggleBeam();
	}
	
	/**
	 * Only values 1..13 are sent; anything else is dropped silently.
	 */
	@Override
	public void setChannel(int value) {
		if (value > 0 && value <= 13) {
			byte[] cmd = {0x5C, (byte)0xC5, (byte)value, (byte)value};
			
			connection.sendBytes(cmd);
		}
	}

	@Override
	public void toggleBeam() {
		setLive(!beamOn);
	}
	
	@Override
	public void setGain(int value) {
		if (value > 105) {
			value = 105;
		} else if (value < 30) {
			value = 30;
		}
		
		gain = value;
		sendCommand(beamOn);
		config.setGain(gain);
	}

	@Override
	public boolean isLive() {
		return beamOn;
	}

	/**
	 * Steps gain up by one, capped at 105; gainDown steps it down, floored at 30.
	 */
	@Override
	public void gainUp() {
		if (gain < 105) {
			gain++;
		}
		
		sendCommand(beamOn);
		config.setGain(gain);
	}

	@Override
	public void gainDown() {
		if (gain > 30) {
			gain--;
		}
		
		sendCommand(beamOn);
		config.setGain(gain);
	}

	@Override
	public int getProbeGain() {
		return probeGain;
	}
	
	/**
	 * Steps zoom from the level reported by the probe; setDepthLevel clamps out-of-range results.
	 */
	@Override
	public void onClose() {
		setDepthLevel(zoomLevel + 1);
	}

	@Override
	public void onReset() {
		setDepthLevel(zoomLevel - 1);
	}
}
