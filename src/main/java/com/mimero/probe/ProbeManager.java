/*
 * Singleton that ties Wi-Fi state, examinations and controllers to listeners. When monitoring is
 * on, a WifiWatcher thread reads the SSID once a second; on a change it builds an Examination from
 * the SSID string through createExamination and passes it to setExamination. setExamination shuts
 * down the old controller, creates the new one with this manager as callback, and broadcasts the
 * change. ProbeController reports frames and beam state through sendData and sendMode. Each
 * message goes to every registered Handler as a copy, with codes that MessageListener decodes.
 * setSupportedModels must come before monitoring can find anything, since createExamination
 * returns null without a model list.
 */
package com.mimero.probe;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.v8.renderscript.RenderScript;

import java.util.ArrayList;

public class ProbeManager {
	protected Examination examination;
	protected Device controller;
	protected String[] supportedModels;
	protected ArrayList<Handler> handlers;
	protected Context context;
	private WifiWatcher wifiWatcher;
	
	private static ProbeManager instance = null;
	
	// Polls the connected Wi-Fi network and switches the examination when the SSID changes.
	private class WifiWatcher extends Thread {
		/**
		 * Volatile so that a stopPolling call from another thread is seen; the loop exits after
		 * its current sleep.
		 */
		private volatile boolean running = true;
		
		public void stopPolling() {
			running = false;
		}
		
		/**
		 * The SSID seen on the previous poll, compared with each new reading.
		 */
		private String lastSsid = "";

	    public String getCurrentSsid() {
	        String ssid = "";
	        if (context == null) {
	            return ssid;
	        }
	        // WifiInfo.getSSID wraps a UTF-8 SSID in double quotes, which the next lines strip so
	        // the name can be matched as an examination string.
	        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        ssid = wifiManager.getConnectionInfo().getSSID();
	        ssid = ssid.replace("\"", "");
	        return ssid;
	    }
		
		@Override
		public void run() {
		      // Each pass sleeps for one second, reads the SSID and, only on a change, creates an
		      // examination; an unsupported SSID yields null, which clears the current
		      // examination.
		      while (running) {
	                try {
	                	Thread.sleep(1000);
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	                
	                String ssid = getCurrentSsid();
	                if (!lastSsid.equals(ssid)) {
	                    lastSsid = ssid;
	                    final Examination exam = createExamination(ssid);
	                    setExamination(exam);
	                }
		      }
		  }
	}
	
	protected ProbeManager(Context ctx) {
		wifiWatcher = null;
		examination = null;
		controller = null;
		supportedModels = null;
		
		context = ctx;
		handlers = new ArrayList<Handler>();
	}
	
	/**
	 * Creates the RenderScript context and sets up the scan-conversion and enhancement kernels. It
	 * also creates the PreferenceStore singleton with ctx, which the Examination constructor
	 * relies on when it calls getInstance(null).
	 */
	protected static void initRenderScript(Context ctx) {
        RenderScript rs = RenderScript.create(ctx);
        com.mimero.probe.DscorLayout.init(rs, new ScanConverter_Base(rs));
        ImageEnhancer.init(rs, new EnhanceKernels(rs));
        PreferenceStore.getInstance(ctx);
	}
	
	/**
	 * Before the first creation, a null ctx makes this return null; once the instance exists, ctx
	 * is ignored.
	 */
	public static synchronized ProbeManager getInstance(Context ctx) {
		if (instance == null && ctx != null) {
			instance = new ProbeManager(ctx);
			initRenderScript(ctx);
		}
		
	    return instance;
	}
	
	public Examination getExamination() {
		return examination;
	}
	
	/**
	 * Tries each supported model in list order; a branch matches only when the entry equals the
	 * model name and examStr starts with that name plus a space. The space keeps "SV-1" from
	 * matching "SV-1S AB": startsWith("SV-1 ") is false there, while an "SV-1S" entry returns an
	 * SV1SExam. Returns null when no list is set or nothing matches.
	 */
	protected Examination createExamination(String examStr) {
		if (supportedModels != null) {
			for (int i = 0; i < supportedModels.length; i++) {
				if (supportedModels[i].equals("SV-1") && examStr.startsWith("SV-1 ")) {
					return new SV1Exam(examStr);
				} else if (supportedModels[i].equals("SV-1S") && examStr.startsWith("SV-1S ")) {
					return new SV1SExam(examStr);
				} else if (supportedModels[i].equals("SV-1A") && examStr.startsWith("SV-1A ")) {
					return new SV1AExam(examStr);
				} else if (supportedModels[i].equals("SV-1SA") && examStr.startsWith("SV-1SA ")) {
					return new SV1SAExam(examStr);
				} else if (supportedModels[i].equals("SV-2") && examStr.startsWith("SV-2 ")) {
					return new WmpProbeSettings(examStr);
				} else if (supportedModels[i].equals("SS-1") && examStr.startsWith("SS-1 ")) {
					return new SS1Exam(examStr);
				} else if (supportedModels[i].equals("SS-2") && examStr.startsWith("SS-2 ")) {
					return new SS2Exam(examStr);
				} else if (supportedModels[i].equals("SS-1A") && examStr.startsWith("SS-1A ")) {
					return new SS1AExam(examStr);
				} else if (supportedModels[i].equals("SS-1S") && examStr.startsWith("SS-1S ")) {
					return new WspProbeSettings(examStr);
				} else if (supportedModels[i].equals("SS-2S") && examStr.startsWith("SS-2S ")) {
					return new WspAltSettings(examStr);
				} else if (supportedModels[i].equals("SS-3S") && examStr.startsWith("SS-3S ")) {
					return new WapAltSettings(examStr);
				} else if (supportedModels[i].equals("SL-1") && examStr.startsWith("SL-1 ")) {
					return new WlpThyroidPreset(examStr);
				} else if (supportedModels[i].equals("SL-2") && examStr.startsWith("SL-2 ")) {
					return new WlpShortPreset(examStr);
				} else if (supportedModels[i].equals("SL-3") && examStr.startsWith("SL-3 ")) {
					return new WhpBasicSettings(examStr);
				} else if (supportedModels[i].equals("SL-1S") && examStr.startsWith("SL-1S ")) {
					return new WlpAbdomenPreset(examStr);
				} else if (supportedModels[i].equals("SL-2S") && examStr.startsWith("SL-2S ")) {
					return new WlpExtendedPreset(examStr);
				} else if (supportedModels[i].equals("SL-3S") && examStr.startsWith("SL-3S ")) {
					return new WhpProbeSettings(examStr);
				} else if (supportedModels[i].equals("SL-2C") && examStr.startsWith("SL-2C ")) {
					return new WlpFullPreset(examStr);
				} else if (supportedModels[i].equals("SS-3C") && examStr.startsWith("SS-3C ")) {
					return new WapProbeSettings(examStr);
				} else if (supportedModels[i].equals("SL-3V") && examStr.startsWith("SL-3V ")) {
					return new WhpBaseSettings(examStr);
				} else if (supportedModels[i].equals("SC-1S") && examStr.startsWith("SC-1S ")) {
					return new WcpAbdomenPreset(examStr);
				} else if (supportedModels[i].equals("SC-2S") && examStr.startsWith("SC-2S ")) {
					return new WcpGeneralPreset(examStr);
				} else if (supportedModels[i].equals("SF-1") && examStr.startsWith("SF-1 ")) {
					return new WfpPreset(examStr);
				} else if (supportedModels[i].equals("SF-1A") && examStr.startsWith("SF-1A ")) {
					return new WfpAltPreset(examStr);
				} else if (supportedModels[i].equals("SF-1B") && examStr.startsWith("SF-1B ")) {
					return new WfpLinearPreset(examStr);
				} else if (supportedModels[i].equals("SU-1") && examStr.startsWith("SU-1 ")) {
					return new WupProbeSettings(examStr);
				} else if (supportedModels[i].equals("SU-2") && examStr.startsWith("SU-2 ")) {
					return new WupAltSettings(examStr);
				} else if (supportedModels[i].equals("SX-1") && examStr.startsWith("SX-1 ")) {
					return new ScanPreset(examStr);
				} else if (supportedModels[i].equals("SL-2T") && examStr.startsWith("SL-2T ")) {
					return new WlpProbeSettings(examStr);
				} else if (supportedModels[i].equals("SL-3T") && examStr.startsWith("SL-3T ")) {
					return new WhpAltProbeSettings(examStr);
				} else if (supportedModels[i].equals("KL-1") && examStr.startsWith("KL-1 ")) {
					return new KlaPreset(examStr);
				} else if (supportedModels[i].equals("KL-2") && examStr.startsWith("KL-2 ")) {
					return new KhaPreset(examStr);
				} else if (supportedModels[i].equals("KC-1") && examStr.startsWith("KC-1 ")) {
					return new KcaPreset(examStr);
				}
			}
		}
		
		return null;
	}
	
	public void sendValue(int value) {
		Message value_msg = new Message();
		
		// 8004 is the value code; MessageListener passes arg1 to onValueChanged.
		value_msg.what = 8004;
		value_msg.arg1 = value;
		
		dispatchMessage(value_msg);
	}
	
	/**
	 * Ignores null and any handler already registered, compared by identity.
	 */
	public synchronized void addHandler(Handler handler) {
		if (handler != null) {
			for (int i = 0; i < handlers.size(); i++) {
				if (handlers.get(i) == handler)
					return;
			}
				
			handlers.add(handler);
		}
	}
	
	/**
	 * Synchronized with addHandler and removeHandler, so the list cannot change during the loop;
	 * the original msg itself is never sent.
	 */
	private synchronized void dispatchMessage(Message msg) {
        for (int i = 0; i < handlers.size(); i++) {
            // each handler gets its own copy; a message cannot be queued twice
            handlers.get(i).sendMessage(Message.obtain(msg));
        }
	}
	
	/**
	 * A non-null exam always replaces the current one, even the same object, so the controller is
	 * restarted. A null exam clears an existing examination, and when both are null nothing
	 * happens.
	 */
	protected void setExamination(Examination exam) {
		boolean changed = false;
		
        if (exam != null) {
            examination = exam;
            changed = true;
        } else if (examination != null) {
            examination = null;
            changed = true;
        } else {
            changed = false;
        }

        if (changed) {
            if (controller != null) {
                // The old controller is shut down before the new one is created; ProbeController
                // starts its connection thread in its constructor, and shutdown stops that thread.
                controller.shutdown();
            }
              
            if (examination != null) {
                controller = examination.createController();
                // Makes the controller's sendData and sendMode calls reach this manager.
                controller.callback = this;
            } else {
                controller = null;
            }
        }
        
        if (changed) {
            // Broadcasts code 8001 with the new examination, or null after clearing.
            Message msg = new Message();
            msg.what = 8001;
            msg.obj = examination;
            dispatchMessage(msg);
        }
	}
	
	public void sendData(ScanFrame2 frame) {
		Message msg = new Message();
		msg.what = 8006;
		msg.obj = frame;
		dispatchMessage(msg);
	}
	
	/**
	 * Starts at most one watcher. Disabling only flags the thread, which ends after its current
	 * sleep; re-enabling creates a new watcher with its own lastSsid, so the current network is
	 * evaluated again.
	 */
	public void setMonitoring(boolean value) {
		if (value) {
			if (wifiWatcher == null) {
				wifiWatcher = new WifiWatcher();
				wifiWatcher.start();
			}
		} else {
			if (wifiWatcher != null) {
				wifiWatcher.stopPolling();
				wifiWatcher = null;
			}
		}
	}
	
	public void setSupportedModels(String[] models) {
		// A null list is ignored and the previous list is kept.
		if (models != null) {
			this.supportedModels = models;
		}
	}
	
	public Device getController() {
		return controller;
	}
	
	public synchronized void removeHandler(Handler handler) {
		if (handler != null) {
			// Removes only the first entry identical to handler; an unregistered handler is
			// ignored.
			for (int i = 0; i < handlers.size(); i++) {
				if (handlers.get(i) == handler) {
					handlers.remove(i);
					return;
				}
			}
		}
	}
	
	public void sendConnected(boolean value) {
		Message msg = new Message();
		
		// arg1 stays 0 for disconnected, because a new Message starts with arg1 0.
		if (value) {
			msg.arg1 = 1;
		}
		
		msg.what = 8002;
		// MessageListener reads only arg1 for this code; obj carries the current examination.
		msg.obj = examination;
		
		dispatchMessage(msg);
	}
	
	public void sendMode(boolean value) {
		Message msg = new Message();
		
		msg.what = 8003;
		// arg1 is 1 when the beam is on and 0 when it is off; MessageListener turns it into
		// onModeChanged(arg1 > 0).
		msg.arg1 = 0;
		if (value) {
			msg.arg1 = 1; 
		}
		
		dispatchMessage(msg);
	}
}
