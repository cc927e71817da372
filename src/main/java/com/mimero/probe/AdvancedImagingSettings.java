/*
 * Drives a probe that reports its state in 0xAB 0xBA alerts and takes requests through a 0x5A 0xA5
 * status packet that is built only on demand. handleAlert decodes live state, gain, depth,
 * harmonic mode, dynamic range and frequency into the probe-reported fields, and fires callbacks
 * when the live state or frequency changes. The setters and gain steps only stage depthPending,
 * autoPending and rateCode and raise sendPending. buildStatusPacket then emits them until an
 * eight-packet countdown started by setLive ends. A repeated dynamic range or harmonic value is
 * first sent as a different value, and buildSettingsPacket puts it back on the next settings
 * packet.
 */
package com.mimero.probe;

public class AdvancedImagingSettings extends ImagingSettings {
  protected boolean probeLive;
  protected int frequency;
  protected int gainValue;
  protected int probeDepthLevel;
  protected boolean autoPending;
  /**
   * Packets left before autoPending follows the probe's reported live state again; setLive sets it
   * to 8.
   */
  protected int autoCounter;
  /**
   * One-shot code for the next status packet: 0x5A after gainUp, 0x55 after gainDown, cleared once
   * sent.
   */
  protected int rateCode;
  protected int depthPending;
  /**
   * Set by any request; buildStatusPacket returns null while it is false.
   */
  protected boolean sendPending;

  /**
   * Last harmonic value sent, which can differ from the probe-reported probeHarmonic.
   */
  protected boolean harmonicOn;

  protected int dynamicRange;

  protected boolean harmonicChanged;
  protected boolean harmonicPending;

  /**
   * Last dynamic range sent; dynamicRange holds the value the probe reports.
   */
  protected int drValue;
  protected int drPending;
  protected boolean drChanged;

  protected boolean probeHarmonic;

  public AdvancedImagingSettings() {
    super();
  }

  @Override
  public int getDepthLevel() {
    return probeDepthLevel;
  }

  @Override
  public int getDr() {
    // Rounds the reported range down to a multiple of ten, e.g. 57 becomes 50.
    return (byte) ((dynamicRange / 10) * 10 & 0xFF);
  }

  @Override
  public boolean isHarmonic() {
    return probeHarmonic;
  }

  @Override
  public boolean isFrozen() {
    // Frames are dropped while not live, or while an auto change is still counting down.
    return (!probeLive || (!autoPending && autoCounter > 0));
  }

  @Override
  public void handleAlert(byte[] data) {
    boolean prevState = probeLive;
    int prevFrequency = frequency;
    boolean valid = false;
    // Shorter buffers change nothing, but the change checks below still run.
    if(data.length >= 12) {
      int src = data.length;
      // search backwards for the 0xAB 0xBA alert header
      for(int i = src - 12; i >= 0; i--) {
        if(data[i] == ((byte) 0xAB) && data[i + 1] == ((byte) 0xBA)) {
          // Keeps the bytes from the header to the end, so the last header with at least 12 bytes
          // from its start wins; e.g. length 20 with the header at 5 gives a 15-byte alert.
          byte[] alert = new byte[src - i];
          for(int j = 0; j < src - i; j++) {
            alert[j] = data[i + j];
          }

          data = alert;
          valid = true;
          break;
        }
      }

      if(valid) {
        if((data[2] & 0x80) != 0)
          probeLive = true;
        else
          probeLive = false;

        // Scales the six-bit gain field to 30..105 with rounding: 0 gives 30, 63 gives 105, 32
        // gives 68.
        int reportedGain = (int) ((float) (data[4] & 63) / 63.0 * 75.0 + 30.0 + 0.5);
        int reportedDepthLevel = data[5] & 3;
        gainValue = reportedGain;
        probeDepthLevel = reportedDepthLevel;

        if(data[6] != 0)
          probeHarmonic = true;
        else
          probeHarmonic = false;

        int dr = data[7] & 0xFF;
        dynamicRange = dr;

        int freq = data[3] & 0xFF;
        frequency = freq;
      }
    }

    // Callbacks fire only when the live state or frequency actually changed.
    if(prevState != probeLive) {
      onStateChanged(probeLive);
      if(callback != null)
        callback.sendMode(probeLive);
    }

    if(prevFrequency != frequency) {
      if(callback != null)
        callback.sendValue(frequency);
    }
  }

  @Override
  public boolean isLive() {
    return probeLive;
  }

  @Override
  public void setLive(boolean enabled) {
    // Starts the countdown: buildStatusPacket sends the requested state for 8 packets, then one
    // more that follows the probe, and then stops.
    autoPending = enabled;
    autoCounter = 8;
    // If a request is already queued, its depth and rate code are kept.
    if(!sendPending) {
      rateCode = 0;
      depthPending = probeDepthLevel;
      sendPending = true;
    }
  }

  @Override
  public void setGain(int value) {
  }

  @Override
  public void setDepthLevel(int value) {
    // Out-of-range levels are dropped without queuing a packet.
    if(value < 0 || value > 3)
      return;

    depthPending = value;
    // When nothing is queued, the live bit repeats the current state, so the packet changes only
    // the depth.
    if(!sendPending) {
      autoPending = probeLive;
      rateCode = 0;
    }

    sendPending = true;
  }

  @Override
  public void setDr(int dr) {
    if(dr != drValue) {
      super.setDr(dr);
      drValue = dr;
    } else {
      // a repeated value is sent as a different one first and restored with the next settings packet
      drChanged = true;
      drPending = dr;
      // drValue now holds dr + 1, so the later restoring call takes the first branch and sends dr
      // again.
      super.setDr(++drValue);
    }
  }

  @Override
  public void setHarmonic(boolean harmonic) {
    if(harmonic == harmonicOn) {
      // a repeated value is toggled first and restored with the next settings packet
      harmonicChanged = true;
      harmonicPending = harmonic;
      harmonicOn = !harmonicOn;
      super.setHarmonic(harmonicOn);
    } else {
      super.setHarmonic(harmonic);
      harmonicOn = harmonic;
    }
  }

  @Override
  public void toggleFreeze() {
    setLive(!probeLive);
  }

  @Override
  public void onClose() {
    // Steps the depth down by one and stays at 0; onReset steps it up and stays at 3.
    int nextDepthLevel = probeDepthLevel;
    if(nextDepthLevel > 0) {
      nextDepthLevel--;
      setDepthLevel(nextDepthLevel);
    }
  }

  @Override
  public void onReset() {
    int nextDepthLevel = probeDepthLevel;
    if(nextDepthLevel < 3) {
      nextDepthLevel++;
      setDepthLevel(nextDepthLevel);
    }
  }

  @Override
  public void gainUp() {
    // The rate code goes out in one status packet only and is then cleared.
    rateCode = 0x5A;
    if(!sendPending) {
      autoPending = probeLive;
      depthPending = probeDepthLevel;
    }
    sendPending = true;
  }

  @Override
  public void gainDown() {
    rateCode = 0x55;
    if(!sendPending) {
      autoPending = probeLive;
      depthPending = probeDepthLevel;
    }
    sendPending = true;
  }

  @Override
  public int getProbeGain() {
    return gainValue;
  }

  @Override
  protected byte[] buildSettingsPacket(int counter) {
    byte[] settingsData = super.buildSettingsPacket(counter);

    if(settingsData != null) {
      // The value is restored only after a settings packet was actually built. The restoring
      // setter marks the settings as changed again, so the original value goes out in a later
      // packet.
      if(harmonicChanged) {
        setHarmonic(harmonicPending);
        harmonicChanged = false;
      }
      if(drChanged) {
        setDr(drPending);
        drChanged = false;
      }
    }

    return settingsData;
  }

  @Override
  public byte[] buildStatusPacket(int counter) {
    byte[] statusData = null;

    if(!sendPending)
      return statusData;

    // With no countdown left, this is the last packet until the next request.
    if(autoCounter <= 0)
      sendPending = false;

    statusData = new byte[]{0x5A, (byte) 0xA5, 0, 0};
    // During the countdown the requested live state is sent; afterwards the bit mirrors the
    // probe's current state.
    if(autoCounter > 0)
      autoCounter--;
    else
      autoPending = probeLive;

    if(autoPending)
      statusData[2] |= 0x80;

    // Depth takes bits 0-1 of byte 2 and the live request takes bit 7; byte 3 carries the
    // seven-bit rate code.
    statusData[2] |= (byte) ((depthPending & 3) & 0xFF);
    statusData[3] |= (byte) ((rateCode & 127) & 0xFF);

    if(rateCode != 0)
      rateCode = 0;

    return statusData;
  }
}
