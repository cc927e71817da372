/*
 * Creates a plain ScanConfig controller linked to this probe, with a frame buffer sized by the
 * probe's line count and the position set to its middle line.
 */
package com.mimero.probe;

public class LinearProbe extends Examination {
  protected LinearProbe() {
  }

  public LinearProbe(String name) {
    super(name);
  }

  @Override
  public Device createController() {
    ScanConfig probe = new ScanConfig();

    probe.params = new FrameBuffer(settings.lineCount, 0);
    probe.config = this;
    probe.setPosition(settings.lineCount / 2);
    return probe;
  }
}
