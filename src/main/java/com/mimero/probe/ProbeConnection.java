package com.mimero.probe;

import android.util.Log;

public class ProbeConnection extends Connector {
	/**
	 * Sum of per-socket weights: control 1, image 2, status 4; 7 means all three are up.
	 */
	protected int connectedMask = 0;

	protected SocketClient socket;
	
	public ProbeConnection(Device dev) {
		super(dev);
	}
	
	@Override
	protected void connectSockets() {
		Log.d("TTT", "connect...");
        if (socket == null) {
        	socket = new SocketClient(this);
        	socket.status = 1;
        }
        
    	super.connectSockets();
    	
        // Only the control socket is connected here; the superclass handles the others.
        if (!socket.isConnected()) {
        	socket.connect(System.getProperty("probe.address", "192.168.1.1"), 5001, 990);
        }
    }
	
	@Override
	public void checkConnection(SocketClient client) {
		Log.d("TTT", "onSocketConnected: " + client.status);
		// Sockets are told apart by status, so the control socket's status 1 must differ from the
		// image and status sockets' status.
		if (client.status == socket.status) {
			connectedMask++;
		} else if (client.status == imageSocket.status) {
			connectedMask += 2;
		} else if (client.status == statusSocket.status) {
			connectedMask += 4;
		}
			
		boolean oldConnected = connected;
		// all three sockets are up
		if (connectedMask == 1 + 2 + 4) {
			connected = true;
			imageSocket.setTimeout(0);
			statusSocket.setTimeout(0);
		}
			
		// onConnectionChanged fires only on a transition.
		if (oldConnected != connected) {
			device.onConnectionChanged(connected);
		}
	}
	
	/**
	 * Packets are trimmed to size. Size 0 or less skips the device call, but the timeout is still
	 * reset.
	 */
	@Override
	public void dispatch(SocketClient client, byte[] packet, int size) {
		if (size > 0) {
	    	if (packet.length > size) {
	    		byte[] newPacket = new byte[size];
	    		System.arraycopy(packet, 0, newPacket, 0, size);
	    		packet = newPacket;
	    	}
	    } else {
	    	packet = null;
	    }
	        
	    // The image socket carries frame data; all other sockets go to handleAlert.
	    if (client.status == imageSocket.status) {
	    	if (packet != null && device != null) {
	    		device.handleData(packet);
	    	}
	            
	    	client.setTimeout(0);
	    } else {
	        if (packet != null && device != null) {
	        	device.handleAlert(packet);
	        }
	            
	        client.setTimeout(0);
	    }
	}
	
	public void sendBytes(byte[] bytes) {
		if (socket != null) {
			socket.send(bytes, 0);
		}
	}
	
	@Override
	public void disconnect(SocketClient client) {
		Log.d("TTT", "onSocketDisconnected: " + client.status);
		boolean oldConnected = connected;
		if (client.status == socket.status) {
			connectedMask--;
		} else if (client.status == imageSocket.status) {
			connectedMask -= 2;
		} else if (client.status == statusSocket.status) {
			connectedMask -= 4;
		}
			
		if (connectedMask < 1 + 2 + 4) {
			connected = false;
		}
			
		if (oldConnected != connected) {
			device.onConnectionChanged(connected);
		}
	}
	
	/**
	 * Closes the control socket too.
	 */
	@Override
	public void stop() {
		super.stop();
		if (socket != null)
			socket.disconnect();
	}

	/**
	 * Retries the connection every tenth tick while disconnected.
	 */
	@Override
	protected void onTick() {
		tick++;
		
		if (!isConnected() && (tick % 10 == 0)) {
            connectSockets();
        }
	}
}
