/*
 * Adds image settings and frame processing on top of ScanConfig. Setters store harmonic, dynamic
 * range, steering, focus and option values in probeImgSettings and TGC gains in gainSettings. Most
 * of them also mirror the value into the probe settings object and raise settingsChanged or
 * gainsChanged. buildCommand appends a 0x5E 0xE5 gain packet every tenth counter and a checksummed
 * 0x5F 0xF5 settings packet every fourth counter, each only when its flag is set. handleData turns
 * completed frames into ScanFrame objects, runs them through biopsy or compound processing and
 * image enhancement, and hands them to the callback.
 */
package com.mimero.probe;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagingSettings extends ScanConfig {
  public ScanConverter processor;
  /**
   * Raised by every setter of probeImgSettings and cleared when buildSettingsPacket builds a
   * packet.
   */
  protected boolean settingsChanged;
  /**
   * Raised by setTgcGain and cleared when buildGainCommand builds a packet.
   */
  protected boolean gainsChanged;
  protected int enhLevel;
  protected ProbeImgSettings probeImgSettings = new ProbeImgSettings();
  protected GainSettings gainSettings = new GainSettings();

  public BaseProbeSettings getProbeSettings() {
    return (BaseProbeSettings) config;
  }

  public int getDr() {
    return probeImgSettings.dr;
  }

  public boolean isHarmonic() {
    return probeImgSettings.harmonic == 1;
  }

  public byte getSteering() {
    byte steering = probeImgSettings.steering;
    // the high bit marks an active steering value
    return (steering & 0x80) == 0 ? (byte) 0 : steering;
  }

  public int getFocusPos() {
    // Returns the focus byte as 0..255.
    return probeImgSettings.focusPos & 0xFF;
  }

  public int getEnhLevel() {
    return enhLevel;
  }

  @Override
  public void loadJson(JSONObject object) {
    super.loadJson(object);
    // All four reads share one try block, so a missing or mistyped key skips that setter and every
    // later one.
    try {
      setHarmonic(object.getBoolean("harmornic"));
      setDr(object.getInt("dr"));
      setEnhLevel(object.getInt("enhLevel"));
      setFocusPos(object.getInt("focuspos"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onConnectionChanged(boolean connected) {
    super.onConnectionChanged(connected);
    if(connected) {
      // On connect, replays each setting stored in the probe settings so the next packets carry
      // them; each setter also writes the value back to that same object.
      BaseProbeSettings probe = (BaseProbeSettings) config;
      boolean harmonic = probe.isHarmonic();
      int dr = probe.getDr();
      int focusPos = probe.getFocusPos();
      int level = probe.getEnhLevel();
      boolean option = probe.getOptionFlag();
      setHarmonic(harmonic);
      setDr(dr);
      setFocusPos(focusPos);
      setEnhLevel(level);
      setOptionFlag(option);
      for(int i = 0; i < 8; i++) {
        setTgcGain(probe.getTgcGain(i), i);
      }
    }
  }

  public void setSteering(boolean enabled, float angle, int offset) {
    byte value = 0;
    // only offsets between -76 and -50 are accepted
    if(enabled && (offset < -76 || offset > -50)) {
      angle = 0.0f;
      offset = 0;
      enabled = false;
    }
    if(enabled)
      value = (byte) (((offset + 90) & 0x7F) | 0x80);

    if(processor != null)
      processor.enableSteering(enabled);

    probeImgSettings.steering = value;
    settingsChanged = true;
    if(enabled && processor != null)
      processor.setSteering(angle, offset);
  }

  @Override
  public void handleData(byte[] data) {
    // Nothing is built while frozen, or until append returns at least 2.
    if(isFrozen() || params.append(data) < 2)
      return;

    ScanFrame frame = new ScanFrame();
    frame.timestamp = params.timestamp;
    frame.header = config;
    frame.depthLevel = getDepthLevel();
    frame.gain = getProbeGain();
    frame.dr = getDr();
    frame.harmonic = isHarmonic();
    frame.focusPos = getFocusPos();
    frame.enhLevel = getEnhLevel();
    byte[] payload = params.getFrame();
    if(processor != null) {
      byte flags = params.getType();
      int type = getDepthLevel();
      // Bit 3 of the frame type selects biopsy processing, with the angle index in bits 0-2, e.g.
      // 0x0A gives index 2. Otherwise bits 4-6 give the compound value, e.g. 0x30 gives 3.
      if((flags & 8) != 0) {
        byte angleIndex = (byte) (flags & 7);
        float angle = getProbeSettings().getBiopsyAngle(angleIndex);
        Log.d("AAA", "BIOPSY: " + (int) angleIndex + " : " + (int) angle);
        processor.processBiopsy(payload, (int) angle, type);
        // Clearing the payload skips the send below for biopsy frames.
        payload = null;
      } else {
        byte compound = (byte) ((flags & 0x70) >> 4);
        Log.d("AAA", "CMPOUND: " + (compound & 0xFF));
        payload = processor.processCompound(payload, compound, type);
      }
    }

    if(payload != null) {
      frame.compound = 0;
      // The steering angle is recorded only when a steering value is set and the processor reports
      // steering as active; otherwise compound stays 0.
      if((getSteering() & 0x80) != 0 && processor != null && processor.isSteeringActive())
        frame.compound = processor.getSteeringAngle();

      ImageEnhancer enhancer = ImageEnhancer.getInstance();
      enhancer.setLevel(frame.enhLevel);
      frame.payload = enhancer.enhance(payload, config.settings.lineCount, config.settings.sampleCount);
      // State 1 sends a BModeFrame converted at the current position instead of the plain frame.
      if(state == 1) {
        BModeFrame bmodeFrame = BModeFrame.convert(frame, getPosition());
        if(callback != null)
          callback.sendData(bmodeFrame);
      } else if(callback != null)
        callback.sendData(frame);
    }
  }

  public void setHarmonic(boolean harmonic) {
    if(harmonic)
      probeImgSettings.harmonic = 1;
    else
      probeImgSettings.harmonic = 0;

    settingsChanged = true;
    getProbeSettings().setHarmonic(harmonic);
  }

  public void setTgcGain(int gain, int index) {
    // Indexes outside 0..7 are ignored.
    if(index >= 0 && index < 8) {
      gainSettings.gains[index] = gain;
      gainsChanged = true;
      getProbeSettings().setTgcGain(gain, index);
    }
  }

  public void setOptionFlag(boolean on) {
    if(on)
      probeImgSettings.optionFlag = 1;
    else
      probeImgSettings.optionFlag = 0;

    settingsChanged = true;
  }

  @Override
  public byte[] buildCommand(int counter) {
    // Parts are joined in order: base status, gain packet, settings packet. The gain and settings
    // packets are null on counters where they are not due.
    byte[] baseData = super.buildCommand(counter);
    byte[] gainData = buildGainCommand(counter);
    byte[] settingsData = buildSettingsPacket(counter);
    return concat(concat(baseData, gainData), settingsData);
  }

  public void setDr(int dr) {
    probeImgSettings.dr = dr;
    settingsChanged = true;
    getProbeSettings().setDr(dr);
  }

  public void setFocusPos(int pos) {
    probeImgSettings.focusPos = (byte) (pos & 0xFF);
    settingsChanged = true;
    getProbeSettings().setFocusPos(pos);
  }

  public void setEnhLevel(int level) {
    // Levels outside 0..4 are ignored. The level is applied locally by the enhancer and is not in
    // the settings packet, so no flag is raised.
    if(level >= 0 && level <= 4) {
      enhLevel = level;
      getProbeSettings().setEnhLevel(level);
    }
  }

  protected byte[] buildGainCommand(int counter) {
    byte[] gainData;
    // Sent only on counters divisible by ten, such as 0, 10 or 20, and only if a gain changed.
    if(counter % 10 != 0)
      gainData = null;
    else if(!gainsChanged)
      gainData = null;
    else {
      gainsChanged = false;
      // Each gain is cut to its low byte, e.g. 300 goes out as 44.
      gainData = new byte[]{0x5E, (byte) 0xE5, gainSettings.mode, gainSettings.level,
          (byte) (gainSettings.gains[0] & 0xFF), (byte) (gainSettings.gains[1] & 0xFF),
          (byte) (gainSettings.gains[2] & 0xFF), (byte) (gainSettings.gains[3] & 0xFF),
          (byte) (gainSettings.gains[4] & 0xFF), (byte) (gainSettings.gains[5] & 0xFF),
          (byte) (gainSettings.gains[6] & 0xFF), (byte) (gainSettings.gains[7] & 0xFF),
          (byte) (gainSettings.extra[0] & 0xFF), (byte) (gainSettings.extra[1] & 0xFF), 0, 0};
    }
    return gainData;
  }

  protected byte[] buildSettingsPacket(int counter) {
    byte[] settingsData = null;
    // Due only on counters divisible by four, so a change made at counter 5 goes out at 8.
    if(counter % 4 == 0 && settingsChanged) {
      settingsChanged = false;
      settingsData = new byte[]{0x5F, (byte) 0xF5, probeImgSettings.reserved0, probeImgSettings.reserved1,
          probeImgSettings.reserved2, probeImgSettings.steering, (byte) (probeImgSettings.dr & 0xFF),
          probeImgSettings.reserved3, probeImgSettings.optionFlag, probeImgSettings.reserved4,
          probeImgSettings.harmonic, probeImgSettings.focusPos, probeImgSettings.reserved5,
          probeImgSettings.reserved6, 0, 0};
      // last byte makes the byte sum of the packet zero
      int sum = 0;
      for(int i = 0; i <= 15; i++) {
        sum += settingsData[i] & 0xFF;
      }
      // Byte 15 is still 0 when the bytes are summed. E.g. a sum of 0x1234 gives 0xCC, and 0x34 +
      // 0xCC wraps to zero.
      settingsData[15] = (byte) (0 - (sum & 0xFF) & 0xFF);
    }
    return settingsData;
  }

  /**
   * Contents of the 0x5E 0xE5 gain packet, in packet order.
   */
  public static class GainSettings {
    byte mode = 0;
    byte level = 0;
    int[] gains = new int[8];
    byte[] extra = new byte[2];
  }

  /**
   * Field order follows bytes 2 to 13 of the 0x5F 0xF5 packet; dr is sent as its low byte.
   */
  public static class ProbeImgSettings {
    byte reserved0;
    byte reserved1;
    byte reserved2;
    byte steering;
    int dr;
    byte reserved3;
    byte optionFlag;
    byte reserved4;
    byte harmonic;
    byte focusPos;
    byte reserved5;
    byte reserved6;
  }
}
