/*
 * Creates an AdvancedImagingSettings controller linked to this probe. It uses a flipped, smoothed
 * frame buffer sized by the probe's line count, and its position is set to the middle line.
 */
package com.mimero.probe;

public class ConvexProbe extends BaseProbeSettings {
  protected ConvexProbe() {
  }

  public ConvexProbe(String name) {
    super(name);
  }

  @Override
  public Device createController() {
    AdvancedImagingSettings probe = new AdvancedImagingSettings();

    FrameBuffer framebuffer = new FrameBuffer(settings.lineCount, 0);
    framebuffer.setFlipped(true);
    framebuffer.setSmoothed(true);

    probe.params = framebuffer;
    probe.config = this;
    probe.setPosition(settings.lineCount / 2);
    return probe;
  }
}
