/*
 * Checks the examination and controller that ProbeManager makes for a network name, and the
 * settings they expose. join() does what the Wi-Fi watcher does: it replaces the examination and
 * stops the replaced controller's connection when it has one. Each test starts from a fresh
 * PreferenceStore, so values stored by one test can't reach another. tearDown joins null, which
 * leaves no examination and stops the last controller's connection.
 */
package com.mimero.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The examination and controller that a probe's network name gives, as ProbeManager's Wi-Fi
 * watcher makes them, and the settings the viewers read from the frame header.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeSettingsTest {
    // MainActivity's supported models
    static final String[] MODELS = {"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SS-1", "SS-2", "SS-1A", "SS-1S", "SS-2S",
            "SS-3S", "SC-1S", "SC-2S", "SL-1", "SL-2", "SL-3", "SL-1S", "SL-2S", "SL-3S", "SL-3V", "SL-2C", "SS-3C",
            "SX-1", "SL-2T", "SL-3T", "-"};

    ProbeManager manager;

    @Before
    public void setUp() {
        // the store outlives a test's application: each test starts with nothing stored
        PreferenceStore.instance = new PreferenceStore(RuntimeEnvironment.getApplication());
        // The manager is a singleton shared by all tests, so its state is reset by join(null) in
        // tearDown.
        manager = ProbeManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setSupportedModels(MODELS);
    }

    @After
    public void tearDown() {
        join(null);
    }

    // What WifiWatcher does with a new network name; the replaced controller's connection is ended.
    Examination join(String ssid) {
        // The old controller is read before setExamination replaces it; only a ScanConfig has its
        // connection stopped here.
        Device old = manager.getController();
        Examination exam = ssid == null ? null : manager.createExamination(ssid);
        manager.setExamination(exam);
        if (old instanceof ScanConfig) {
            ((ScanConfig) old).connection.stop();
        }
        return exam;
    }

    @Test
    public void convexModelGivesItsSettingsExamsAndController() {
        Examination exam = join("SS-1S AB");

        assertTrue(exam instanceof WspProbeSettings);
        assertEquals(160, exam.settings.lineCount);
        assertEquals(512, exam.settings.sampleCount);
        assertEquals(130, exam.settings.depthLimits[1]);
        // The lookup table maps 255 to itself.
        assertEquals(255, exam.settings.lookup[255]);
        assertFalse(exam.isLinear());
        assertEquals(6, exam.examSettings.size());
        assertEquals("abdomen", exam.examSettings.get(0).command);
        assertArrayEquals(new float[]{20, 40, 60}, ((BaseProbeSettings) exam).getCurve(false, 0), 0);
        assertEquals(5.0f, ((BaseProbeSettings) exam).getHarmonicFrequency(), 0);

        Device controller = manager.getController();
        assertTrue(controller instanceof ImagingSettings);
        assertSame(exam, controller.config);
        // Controllers of these families start at different positions: 80 here, 64 for the linear
        // model below.
        assertEquals(80, controller.getPosition());
    }

    @Test
    public void linearModelListsEveryExam() {
        Examination exam = join("SL-1 AB");

        assertTrue(exam instanceof WlpThyroidPreset);
        assertTrue(exam.isLinear());
        assertEquals(128, exam.settings.lineCount);
        assertEquals(100, exam.settings.depthLimits[3]);
        assertEquals(7, exam.examSettings.size());
        assertTrue(manager.getController() instanceof ProbeController);
        assertEquals(64, manager.getController().getPosition());
    }

    @Test
    public void dopplerModelGetsTheDopplerController() {
        DopplerConfig exam = (DopplerConfig) join("SL-2C AB");

        assertTrue(exam.isBeamCapable());
        assertTrue(manager.getController() instanceof FrameProcessor);
        assertArrayEquals(new float[]{20}, exam.getGainCurve(2), 0);
        assertEquals(48, exam.getRangeStart());
        assertEquals(80, exam.getRangeEnd());
    }

    @Test
    public void colourBoxIsNotStoredAsTheGain() {
        // The gain is stored by the first examination and read by the second made for the same
        // name; the range end of 96 shows that storing the gain left the colour box alone.
        join("SS-3C AB").setGain(90);
        DopplerConfig exam = (DopplerConfig) join("SS-3C AB");

        assertEquals(90, exam.getGain());
        assertEquals(96, exam.getRangeEnd());
    }

    @Test
    public void unknownNameGivesNoExamination() {
        // A known model is joined first, so the unknown name must replace a working controller
        // with none.
        join("SL-1S AB");
        assertNull(join("XY-1 AB"));
        assertNull(manager.getController());
    }

    @Test
    public void everyListedModelHasSettingsExamsAndController() {
        // Stops one short to skip the final "-" entry.
        for (int i = 0; i < MODELS.length - 1; i++) {
            Examination exam = join(MODELS[i] + " AB");
            String m = MODELS[i];

            assertNotNull(m, manager.getController());
            // Every listed model uses one of the two line counts, 128 or 160.
            assertTrue(m, exam.settings.lineCount == 128 || exam.settings.lineCount == 160);
            assertTrue(m, exam.settings.depthLimits[0] > 0 && exam.settings.getSampleRate(0) > 0);
        }
    }
}
