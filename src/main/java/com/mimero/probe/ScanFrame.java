/*
 * A frame plus the settings it was captured with; getCurve asks the header for the curve matching
 * the harmonic mode and focus position.
 */
package com.mimero.probe;

public class ScanFrame extends ScanFrame2 {

  public boolean harmonic;
  public int dr;
  public int focusPos;
  public int enhLevel;
  public int compound;

  public float[] getCurve() {
    return ((BaseProbeSettings) header).getCurve(harmonic, focusPos);
  }
}
