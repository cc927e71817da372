/*
 * Drives the controllers that ProbeManager creates for Doppler-capable models and checks each kind
 * of frame they deliver to a main-looper handler. setUp registers a handler that collects frame
 * messages into frames and tracks the connection flag. connectDoppler starts a ProbeStandIn, makes
 * the examination and waits until the controller has connected and finished its lock countdown.
 * next() then clears the list and polls for a frame of one class. Most tests change a mode and
 * box, loop until the probe reports the new values, and skip a frame so the checked one was made
 * after the change. The steering test has no probe and feeds packets straight into handleData
 * through frameFromProbe.
 */
package com.mimero.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mimero.probestub.ProbeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each kind of frame made from the probe's data by the controller that the model's examination
 * creates, and delivered through ProbeManager as frame messages (8006).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = FrameTypesTest.PcmTrack.class)
public class FrameTypesTest {

    /** Counts the 16-bit samples that reach an audio track. */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        /**
         * Static because Robolectric makes the shadow instance, so the test reads the count
         * through the class; volatile so the polling loop sees counts written by whichever thread
         * calls write; the PW test resets it to 0 before counting.
         */
        static volatile int samples;

        /**
         * Returns size so the track reports every sample as written.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            samples += size;
            return size;
        }
    }

    protected ProbeStandIn probe;
    protected ProbeManager manager;
    protected Device controller;
    /**
     * Filled by the handler only while idle() runs the main looper on the test thread, so the list
     * is read and written on one thread.
     */
    protected final List<ScanFrame2> frames = new ArrayList<ScanFrame2>();
    protected boolean connected;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance(app);
        // The cache is a singleton, so it is cleared so that frames from an earlier test don't
        // carry over.
        FrameCache.getInstance().clear();
        manager = new ProbeManager(app);
        // Only names starting with one of these models give an examination, so each test's name
        // must use one of the three.
        manager.setSupportedModels(new String[]{"SL-2C", "SS-3C", "SL-2T"});
        manager.addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // arg1 of 1 on the 8002 message means connected; any other value clears the flag.
                if (msg.what == 8006)
                    frames.add((ScanFrame2) msg.obj);
                else if (msg.what == 8002)
                    connected = msg.arg1 == 1;
            }
        });
    }

    @After
    public void tearDown() {
        // Either may be null: a test can fail before they are made, and the steering test never
        // starts a probe.
        if (controller != null)
            controller.shutdown();
        if (probe != null)
            probe.stop();
    }

    /** A Doppler model against the stand-in: connected, live, enhancement off. */
    protected FrameProcessor connectDoppler(String ssid, int lines) throws Exception {
        probe = new ProbeStandIn(lines, 32);
        probe.start();
        manager.setExamination(manager.createExamination(ssid));
        controller = manager.getController();
        FrameProcessor processor = (FrameProcessor) controller;
        // on connect the controller counts eight ticks down before it follows the probe
        long end = System.currentTimeMillis() + 10000;
        // The first loop waits until the countdown has begun (lockCount above 0), the second until
        // it is back at 0; one 10-second deadline bounds both, and the assertion below fails if
        // the connection never came.
        while ((!connected || processor.lockCount == 0) && System.currentTimeMillis() < end)
            idle();
        while (processor.lockCount > 0 && System.currentTimeMillis() < end)
            idle();
        assertTrue(connected);
        // Enhancement level 0, then live, so frames start flowing.
        processor.setEnhLevel(0);
        processor.setLive(true);
        return processor;
    }

    /**
     * Runs pending main-looper messages on the test thread, then sleeps so the probe and
     * controller threads can produce more.
     */
    protected void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** The first frame of the class that arrives after the call, within a few seconds. */
    protected <T extends ScanFrame2> T next(Class<T> type) throws Exception {
        // Delivers messages already queued before clearing, so only frames handled after this call
        // are searched.
        idle();
        frames.clear();
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            idle();
            // Rescans the whole list each pass and returns the first match; after 8 seconds
            // without one it fails.
            for (ScanFrame2 f : frames)
                if (type.isInstance(f))
                    return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void bmFrameCarriesTheChosenLineAsItsMotionStrip() throws Exception {
        FrameProcessor processor = connectDoppler("SL-2C AA", 128);
        processor.setState(1);
        processor.setPosition(30);
        BModeFrame first = next(BModeFrame.class);
        // The first frame may predate setPosition; the second is compared.
        BModeFrame frame = next(BModeFrame.class);

        assertTrue(frame.isBmMode());
        assertTrue(frame.isEnhanced());
        Bitmap strip = frame.timeline.getImage();
        int last = frame.timeline.frames.size() - 1;
        assertTrue(last >= 1);
        assertNotNull(frame.timeline.dateAt(last));
        for (int y = 0; y < 512; y++) {
            assertEquals(frame.payload[30 * 512 + y] & 0xFF, strip.getPixel(last, y) & 0xFF);
        }
        // the strip keeps the earlier frames' lines before this one
        assertTrue(last >= first.timeline.frames.size());
    }

    @Test
    public void colourFrameHasTheBoxTheCommandsSet() throws Exception {
        // SS-3C's frame buffer is flipped; the colour rows must still be read as they come
        FrameProcessor processor = connectDoppler("SS-3C AA", 160);
        // State 5 with range 40 to 70 and a window of 80 lines from 120, so the box should end at
        // 120 + 80 = 200.
        processor.setState(5);
        processor.setRange(40, 70);
        processor.setWindow(120, 80);
        RfFrame frame = next(RfFrame.class);
        // Loops until the probe has applied both commands, then drops one more frame so the
        // asserted one was built entirely after them.
        while (probe.getWindowStart() != 120 || probe.getRangeStart() != 40)
            frame = next(RfFrame.class);
        next(RfFrame.class);
        frame = next(RfFrame.class);

        assertTrue(frame.isColor());
        assertEquals(40, frame.frame.rangeStart);
        assertEquals(70, frame.frame.rangeEnd);
        assertEquals(120, frame.frame.startLine);
        assertEquals(200, frame.frame.endLine);
        // 31 lines of samples, with the flow inside the window only
        assertEquals(31 * 512, frame.frame.filteredImage.length);
        // Columns 111 to 119 lie between the two checks and are not tested.
        assertTrue(flowIn(frame.frame.filteredImage, 120, 200));
        assertFalse(flowIn(frame.frame.filteredImage, 0, 110));
    }

    @Test
    public void pdiFrameHasTheBoxTheCommandsSet() throws Exception {
        FrameProcessor processor = connectDoppler("SL-2C AA", 128);
        // State 6 with range 50 to 90 and a 60-line window from 150, so the expected end is 150 +
        // 60 = 210; the wait also needs the probe in power mode.
        processor.setState(6);
        processor.setRange(50, 90);
        processor.setWindow(150, 60);
        SpectrumData frame = next(SpectrumData.class);
        while (!probe.isPowerMode() || probe.getWindowStart() != 150 || probe.getRangeStart() != 50)
            frame = next(SpectrumData.class);
        next(SpectrumData.class);
        frame = next(SpectrumData.class);

        assertTrue(frame.isPdi());
        assertEquals(50, frame.info.rangeStart);
        assertEquals(90, frame.info.rangeEnd);
        assertEquals(150, frame.info.startIndex);
        assertEquals(210, frame.info.endIndex);
        assertTrue(flowIn(frame.info.rawBytes, 150, 210));
        assertFalse(flowIn(frame.info.rawBytes, 0, 140));
    }

    @Test
    public void pwFrameHasTheGateAndItsAudioIsPlayed() throws Exception {
        FrameProcessor processor = connectDoppler("SL-2C AA", 128);
        // State 7 with the gate at depth 70 and focus range starting at 200; the loop waits for
        // the probe to report both.
        processor.setState(7);
        processor.setStartDepth(70);
        processor.setFocusRange(200, 128);
        AudioFrame frame = next(AudioFrame.class);
        while (probe.getGateLine() != 70 || probe.getGateCentre() != 200)
            frame = next(AudioFrame.class);

        // Counting starts only after the gate is set; frames are handed to AudioPlayer until some
        // samples reach a track, for at most 8 seconds.
        PcmTrack.samples = 0;
        long end = System.currentTimeMillis() + 8000;
        while (PcmTrack.samples == 0 && System.currentTimeMillis() < end) {
            frame = next(AudioFrame.class);
            // as MainActivity routes a PW frame
            assertTrue(frame.isPw());
            AudioPlayer.getInstance().onFrame(frame);
        }
        assertTrue(PcmTrack.samples > 0);

        assertEquals(70, frame.data.startDepth);
        assertEquals(200, frame.data.windowStart);
        // The window end comes from the start plus the controller's scale, not from the 128 passed
        // above.
        assertEquals(200 + processor.getBdScale(), frame.data.windowEnd);
        assertEquals(4096, frame.data.header.length);
        // the newest spectral lines are the stand-in's, below FF
        byte[] spectrum = frame.data.spectrum;
        assertTrue((spectrum[spectrum.length - 1] & 0xFF) != 0);
    }

    @Test
    public void steeringOnALinearProbeLaysTheNeedleOverTheFrame() throws Exception {
        // No probe here: the alert and the row packets are handed to the controller directly.
        manager.setExamination(manager.createExamination("SL-2T AA"));
        controller = manager.getController();
        ImagingSettings settings = (ImagingSettings) controller;
        settings.setEnhLevel(0);
        settings.handleAlert(new byte[]{0x5A, (byte) 0xA5, (byte) 0x80, 64});

        // A plain frame filled with 50 is the baseline the steered frame is compared with.
        byte[] plain = frameFromProbe(settings, 0x00, (byte) 50);
        settings.setSteering(true, 0.0f, -60);
        // a biopsy frame goes to the processor only
        assertNull(frameFromProbe(settings, 0x08 | 3, (byte) 200));
        byte[] steered = frameFromProbe(settings, 0x00, (byte) 50);

        assertTrue(settings.processor.isSteeringActive());
        // Counts bytes that differ; more than none but fewer than half means something was laid
        // over part of the frame, not over all of it.
        int changed = 0;
        for (int i = 0; i < plain.length; i++) {
            if (plain[i] != steered[i])
                changed++;
        }
        assertTrue(changed > 0);
        assertTrue(changed < plain.length / 2);
    }

    /**
     * Feeds one frame of 128 row packets with the given flags byte and sample value, then the first
     * rows of the next frame, which complete it; returns the payload that comes out.
     */
    protected byte[] frameFromProbe(ImagingSettings settings, int flags, byte value) throws Exception {
        idle();
        frames.clear();
        // 130 packets: rows 0 to 127 carry the given flags, then rows 0 and 1 of the next frame
        // carry 0x70, which completes the first.
        for (int row = 0; row < 128 + 2; row++) {
            // Layout: 8 header bytes, the flags at 8, the row at 9, 512 samples at 10 to 521, and
            // the last three bytes left zero.
            byte[] packet = new byte[525];
            System.arraycopy(new byte[]{0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x5A, (byte) 0xA5, (byte) 0xFF, 0}, 0, packet, 0, 8);
            packet[8] = (byte) (row < 128 ? flags : 0x70);
            packet[9] = (byte) (row % 128);
            Arrays.fill(packet, 10, 522, value);
            settings.handleData(packet);
        }
        idle();
        // Returns the newest frame delivered, or null when none arrived, as for the biopsy frame
        // above.
        return frames.isEmpty() ? null : frames.get(frames.size() - 1).payload;
    }

    /** Whether any row holds a nonzero sample between the two columns. */
    protected static boolean flowIn(byte[] image, int from, int to) {
        for (int i = 0; i < image.length; i++) {
            // Column within a row of 512 samples; both bounds are inclusive.
            int x = i % 512;
            if (x >= from && x <= to && image[i] != 0)
                return true;
        }
        return false;
    }
}
