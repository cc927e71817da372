/*
 * Turns Handler messages from ProbeManager into callbacks: handleMessage switches on msg.what and
 * passes arg1 or the cast obj to one of six hooks that do nothing unless a subclass overrides
 * them.
 */
package com.mimero.probe;

import android.os.Handler;
import android.os.Message;

/**
 * Override the callbacks. Codes: 8001 examination, 8002 connection, 8003 mode, 8004 value, 8005 text,
 * 8006 frame; other codes are ignored.
 */
public class MessageListener extends Handler {
	public void onValueChanged(int args) {
	}
	public void onExaminationChanged(Examination exam) {
	}
	public void onDataReceived(ScanFrame2 data) {
	}
	public void onTextReceived(String text) {}
	public void onStateChanged(boolean connected) {}
	public void onModeChanged(boolean beamOn) {}
	
	// message codes as sent by ProbeManager
	@Override
	public void handleMessage(android.os.Message msg) {
		super.handleMessage(msg);
		
		switch (msg.what) {
		case 8004:
			onValueChanged(msg.arg1);
			break;
		case 8002:
			// ProbeManager.sendConnected sets arg1 to 1 when connected and leaves it 0 otherwise.
			onStateChanged(msg.arg1 > 0);
			break;
		case 8003:
			onModeChanged(msg.arg1 > 0);
			break;
		case 8001:
			// obj is null when the examination has been cleared.
			onExaminationChanged((Examination)msg.obj);
			break;
		case 8006:
			onDataReceived((ScanFrame2)msg.obj);
			break;
        case 8005:
            onTextReceived((String)msg.obj);
            break;
		}	
	}
}
