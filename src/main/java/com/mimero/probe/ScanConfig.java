/*
 * Base probe controller that keeps the requested depth and gain and decodes 0x5A 0xA5 status
 * alerts from the probe. On every buildCommand it sends a 0x5A 0xA5 status packet, preceded by a
 * one-shot 0x5C 0xC5 channel packet when a channel is pending. setLive and toggleFreeze start an
 * eight-packet countdown during which the requested live state is sent; afterwards the request
 * follows the probe's reported state. handleData passes frames to the callback only while not
 * frozen. The constructor starts the Connector created here, and shutdown stops it.
 */
package com.mimero.probe;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanConfig extends Device {
  public ScanConfig() {
    super();
    // Field initializers have run after super(), so connection is set here; shutdown stops it.
    connection.start();
  }

  /**
   * Requested depth level, sent in status packets; depthLevel holds the level the probe reports.
   */
  protected int level;
  protected boolean live;
  /**
   * Requested gain, kept within 30..105.
   */
  protected int gain;
  protected boolean liveRequest;
  /**
   * Status packets left before liveRequest follows live again.
   */
  protected int lockCount;
  protected int probeGain;
  protected int counter = 0;
  /**
   * Channel to send in the next command packet; 0 means none.
   */
  protected int pendingChannel;
  protected Connector connection = new Connector(this);
  protected int depthLevel;

  @Override
  public int getDepthLevel() {
    return depthLevel;
  }
  
  protected byte[] buildCommandPacket(int counter) {
    byte[] commandData = null;

    // A pending channel is sent once; byte 3 repeats it unless the probe supports 5 GHz.
    if(pendingChannel > 0) {
      commandData = new byte[]{0x5C, (byte) 0xC5, (byte) pendingChannel, (byte) pendingChannel};
      if(config != null && config.supports5GHz())
        commandData[3] = 0;

      pendingChannel = 0;
    }

    return commandData;
  }

  protected boolean isFrozen() {
    // Frames are dropped while not live, or while a lock countdown runs without a live request.
    return (!live || (lockCount > 0 && !liveRequest));
  }

  @Override
  public void loadJson(JSONObject object) {
    int gain = 0;
    try {
      gain = object.getInt("gain");
      setGain(gain);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onConnectionChanged(boolean connected) {
    super.onConnectionChanged(connected);
    if(connected) {
      // Restores the stored gain and zoom as the requested values.
      int savedGain = config.getGain();
      int zoom = config.getZoom();

      setGain(savedGain);
      setDepthLevel(zoom);

      // Starts the eight-packet countdown before the live request follows the probe's live state.
      setLive(false);
    }
  }

  @Override
  public void handleData(byte[] data) {
    if(isFrozen() || params.append(data) < 2)
      return;

    ScanFrame2 frame = new ScanFrame2();
    frame.timestamp = params.timestamp;
    frame.header = config;
    frame.payload = params.getFrame();
    frame.depthLevel = getDepthLevel();
    frame.gain = getProbeGain();
    // State 1 converts the frame into a BModeFrame at the current position.
    if(state == 1)
      frame = BModeFrame.convert(frame, getPosition());

    if(callback != null)
      callback.sendData(frame);
  }

  @Override
  public void handleAlert(byte[] data) {
    // Only alerts of at least four bytes that start with 0x5A 0xA5 are read.
    if((data.length < 4) || (data[0] != 0x5A) || (data[1] != (byte) 0xA5))
      return;

    boolean prevState = live;
    if((data[2] & 0x80) != 0)
      live = true;
    else
      live = false;

    depthLevel = (data[2] & 3);
    // Maps the seven-bit field to 30..105: 0 gives 30, 127 gives 105, 63 gives 67.
    int reportedGain = (int) ((float) (data[3] & 0x7F) / 127.0 * 75.0 + 30.0 + 0.5);
    probeGain = reportedGain;

    if(prevState != live) {
      onStateChanged(live);
      if(callback != null)
        callback.sendMode(live);
    }
  }

  protected void onStateChanged(boolean live) {
  }

  @Override
  public boolean isLive() {
    return live;
  }

  @Override
  public void setLive(boolean enabled) {
    liveRequest = enabled;
    lockCount = 8;
  }

  @Override
  public byte[] buildCommand(int counter) {
    // A pending channel packet goes before the status packet.
    byte[] commandData = buildCommandPacket(counter);
    byte[] statusData = buildStatusPacket(counter);

    return concat(commandData, statusData);
  }

  protected byte[] buildStatusPacket(int counter) {
    byte[] statusData = new byte[]{0x5A, (byte) 0xA5, 0, 0};
    // For 8 packets after setLive the request is sent unchanged. Afterwards it copies the probe's
    // live state, and bit 0x20 is also set.
    if(lockCount > 0)
      lockCount--;
    else {
      liveRequest = live;
      statusData[2] |= 0x20;
    }

    if(liveRequest)
      statusData[2] |= 0x80;

    statusData[2] |= (byte) (level & 3);
    // Inverse of the alert scaling: 30 gives 0, 105 gives 127, 67 gives 63.
    int gainValue = (int) (((float) gain - 30.0) / 75.0 * 127.0 + 0.5);

    statusData[3] |= (byte) (gainValue & 127);

    return statusData;
  }

  @Override
  public void setChannel(int channel) {
    if(config == null)
      return;

    // Only channels 1..13 are accepted, plus the listed values on 5 GHz probes; others are
    // ignored.
    if(channel > 0 && channel <= 13)
      pendingChannel = channel;
    else if(config.supports5GHz()) {
      if(channel == 40 || channel == 44 || channel == 48
          || channel == 149 || channel == 153 || channel == 157 || channel == 161 || channel == 165)
        pendingChannel = channel;
    }
  }

  @Override
  public void setGain(int value) {
    // Clamped to 30..105 and written back to the config.
    if(value > 105) {
      value = 105;
    } else if(value < 30) {
      value = 30;
    }

    gain = value;
    config.setGain(gain);
  }

  @Override
  public void setDepthLevel(int value) {
    // Clamped to 0..3 and written to the config as its zoom.
    if(value < 0)
      value = 0;
    else if(value > 3)
      value = 3;

    level = value;
    config.setZoom(level);
  }

  @Override
  public int getProbeGain() {
    return probeGain;
  }

  @Override
  public void shutdown() {
    super.shutdown();
    connection.stop();
  }

  @Override
  public void toggleFreeze() {
    setLive(!live);
  }

  @Override
  public void onClose() {
    // Steps the depth level down, or up in onReset; setDepthLevel clamps the result to 0..3.
    setDepthLevel(depthLevel - 1);
  }

  @Override
  public void onReset() {
    setDepthLevel(depthLevel + 1);
  }

  @Override
  public void gainUp() {
    // Steps by one within 30..105 and stores the result in the config.
    if(gain < 105) {
      gain++;
    }
    config.setGain(gain);
  }

  @Override
  public void gainDown() {
    if(gain > 30) {
      gain--;
    }
    config.setGain(gain);
  }
}
