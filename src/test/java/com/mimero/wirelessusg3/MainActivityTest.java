package com.mimero.wirelessusg3;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.mimero.probe.Device;
import com.mimero.probe.DscorLayout;
import com.mimero.probe.FrameProcessor;
import com.mimero.probe.ImagingSettings;
import com.mimero.probe.ProbeManager;
import com.mimero.probestub.ProbeStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job through MainActivity as the app runs it, against the probe stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    /**
     * Network name of the default model; join() sets it as the shadow Wi-Fi SSID, and the model
     * name in it is what the DICOM test expects back.
     */
    static final String SL1S = "SL-1S AA";

    /**
     * Set by open() and stopped in tearDown(); it stays null for tests that never call open().
     */
    ProbeStandIn probe;
    MainActivity main;
    /**
     * Folder where the app's saved JPEG, DICOM and MP4 files are looked for by saved().
     */
    File media = new File(Environment.getExternalStorageDirectory(), "WirelessUSG");

    void open(int lines, int extraRows) throws Exception
    {
        resetProbeManager();
        probe = new ProbeStandIn(lines, extraRows);
        probe.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Joins the shadow Wi-Fi to the probe's network and waits for the connection. */
    void join(String ssid)
    {
        // A fresh shadow WifiInfo carrying only the SSID is enough for the activity to pick a
        // model and connect.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // probeConnected is set from the connection path, so this poll has to keep the looper
        // running while it waits.
        waitFor("connected", () -> main.probeConnected);
        // The controller ends its connect set-up on the socket thread after it reports the
        // connection; a user's first press comes later than that.
        long settled = System.currentTimeMillis() + 1000;
        // Waits a full real second, not looper time, because the set-up it waits for runs on the
        // socket thread.
        waitFor("connect set-up", () -> System.currentTimeMillis() > settled);
    }

    /** The probe connects frozen: freeze toggles it live. */
    void live(int states)
    {
        click(R.id.button_frezz);
        // Requires both that imaging is on and that at least states frames have been recorded, so
        // cine and save tests have history to work with; live(3) waits for three or more frames.
        waitFor("live", () -> main.imaging && main.viewStates.size() >= states);
    }

    void freeze()
    {
        click(R.id.button_frezz);
        waitFor("frozen", () -> !main.imaging);
    }

    void click(int id)
    {
        // Idling afterwards runs whatever the click posted to the main thread, so assertions right
        // after click() see its effects.
        main.findViewById(id).performClick();
        idle();
    }

    static void idle()
    {
        // Runs only tasks already due on the paused main looper; it does not move the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier done)
    {
        // Fifteen seconds of real time; the assertion inside the loop fails the test with the
        // given label once it passes.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            // Each round advances Robolectric's clock 20 ms, letting delayed main-thread work run,
            // and also sleeps 20 ms so the real probe threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    File saved(String suffix)
    {
        // listFiles returns null when the folder does not exist, which the next assertion reports;
        // the count check requires exactly one file with the suffix, so each test may save only
        // one file of each kind.
        File[] files = media.listFiles((dir, name) -> name.endsWith(suffix));
        assertNotNull(files);
        assertEquals(suffix, 1, files.length);
        return files[0];
    }

    static Bitmap decode(File file) throws Exception
    {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @After
    public void tearDown()
    {
        // probe is null when a test never called open().
        if (probe != null)
            probe.stop();
        resetProbeManager();
    }

    /** The manager is a process-wide singleton: each test starts with its own, on its activity. */
    static void resetProbeManager()
    {
        // The result is checked for null before use.
        ProbeManager manager = ProbeManager.getInstance(null);
        if (manager != null)
        {
            // Monitoring is turned off and any controller shut down before the static reference is
            // cleared below; clearing the field alone only forgets the instance.
            manager.setMonitoring(false);
            if (manager.getController() != null)
                manager.getController().shutdown();
        }
        // With the static field null, the next activity's getInstance builds a new manager on that
        // activity.
        ReflectionHelpers.setStaticField(ProbeManager.class, "instance", null);
    }

    @Test
    public void startsWithoutProbeThenShowsLiveImages() throws Exception
    {
        open(160, 0);
        assertTrue(((TextView) main.findViewById(R.id.version_name)).getText().toString().startsWith("V "));
        assertEquals(main.getString(R.string.examination), main.examSpinner.getItemAtPosition(0));
        // Before any probe joins, the current viewer is the null panel singleton.
        assertSame(NullViewerPanel.getInstance(), BaseViewer.getCurrentViewer());

        join(SL1S);
        live(3);
        assertTrue(probe.isLive());
        // The Wi-Fi label shows the SSID exactly as joined.
        assertEquals(SL1S, main.wifiLabel.getText().toString());
        assertTrue(main.examNames.size() > 1);
        // Going live swaps the null panel for the enhance viewer.
        assertSame(EnhanceViewer.getEnhanceInstance(), BaseViewer.getCurrentViewer());
    }

    @Test
    public void imagingButtonsReachTheProbe() throws Exception
    {
        open(160, 0);
        join(SL1S);
        live(1);
        int gain = probe.getGain();
        click(R.id.button_gain_add);
        waitFor("gain up", () -> probe.getGain() > gain);
        click(R.id.button_gain_minus);
        waitFor("gain down", () -> probe.getGain() == gain);

        ImagingSettings settings = (ImagingSettings) main.probeManager.getController();
        int focus = settings.getFocusPos(), dr = settings.getDr(), level = settings.getEnhLevel();
        boolean harmonic = settings.isHarmonic();
        click(R.id.button_focuspos);
        click(R.id.button_dynamicrange);
        click(R.id.button_harmonic);
        click(R.id.button_imageenhance);
        // Focus cycles through four positions, so 3 goes to 0.
        assertEquals((focus + 1) % 4, settings.getFocusPos());
        // Dynamic range steps by 10 and wraps to 40 past 110, so 100 goes to 110 and 110 goes to
        // 40.
        assertEquals(dr + 10 > 110 ? 40 : dr + 10, settings.getDr());
        // Enhance level cycles through five values, so 4 goes to 0.
        assertEquals((level + 1) % 5, settings.getEnhLevel());
        // Harmonic is checked only as changed, because the button toggles it.
        waitFor("image settings", () -> probe.getFocusPos() == settings.getFocusPos()
                && probe.getDynamicRange() == settings.getDr() && probe.isHarmonic() != harmonic);

        click(R.id.pop_layout);
        main.popupView.findViewById(R.id.pop_button_reset).performClick();
        int[] reset = new int[8];
        Arrays.fill(reset, 127);
        waitFor("TGC reset", () -> Arrays.equals(reset, probe.getTgc()));

        // The exam spinner applies the exam's settings: msk is the one without harmonic, at dr 80.
        int msk = 0;
        // Linear search by command; it relies on "msk" being in the list and runs past the end
        // otherwise.
        while (!main.examList.get(msk).command.equals("msk"))
            msk++;
        main.examSpinner.setSelection(msk);
        // Idling runs the spinner's selection listener, which applies the exam settings.
        idle();
        assertEquals(80, settings.getDr());
        waitFor("msk settings", () -> probe.getDynamicRange() == 80 && !probe.isHarmonic());

        freeze();
        waitFor("probe frozen", () -> !probe.isLive());
        click(R.id.button_wifi);
        // With the probe frozen, the Wi-Fi button starts the system Wi-Fi settings screen.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void modeButtonsSwitchTheProbeAndTheViewer() throws Exception
    {
        open(128, 32);
        join("SL-2C AA");
        live(1);
        click(R.id.button_bm_mode);
        waitFor("B/M", () -> main.currentViewer == BModeView.getInstance());

        // The Doppler models get the B/Colour/PDI/PW chooser.
        click(R.id.button_b_mode);
        main.bPopupView.findViewById(R.id.button_color).performClick();
        // Colour is probe mode 2 here; PW below is 3 and B is 0.
        waitFor("colour", () -> main.currentViewer == ColorViewer.getColorInstance() && probe.getMode() == 2);
        // A new probe's box reaches the stand-in without a drag; its gain starts inside 32..200.
        waitFor("colour box", () -> probe.getWindowLength() == 64);
        FrameProcessor doppler = (FrameProcessor) main.probeManager.getController();
        int filter = doppler.getFilter(), colorSteer = doppler.getSteer();
        click(R.id.button_color_gaindec);
        // One gain-down press in colour lowers the filter value by 4.
        assertEquals(filter - 4, doppler.getFilter());
        click(R.id.button_steer);
        assertNotEquals(colorSteer, doppler.getSteer());
        click(R.id.button_move_size);
        // The move/size button puts the colour viewer's box into its expanded state.
        assertTrue(ColorViewer.getColorInstance().isExpanded());

        click(R.id.button_mode_sel);
        main.bPopupView.findViewById(R.id.button_pw).performClick();
        waitFor("PW", () -> main.currentViewer == PwViewer.getInstance() && probe.getMode() == 3);
        int pwGain = doppler.getPwGain(), angle = doppler.getBdAngle();
        click(R.id.button_volume);
        click(R.id.button_angle);
        click(R.id.button_color_gaindec);
        // After the volume press the bandwidth reads 128.
        assertEquals(128, doppler.getBdBandwidth());
        assertNotEquals(angle, doppler.getBdAngle());
        // The same gain-down button, in PW, lowers PW gain by 4 instead of the filter.
        assertEquals(pwGain - 4, doppler.getPwGain());
        // Steered, the gate line dragged along itself keeps its start and moves its window.
        waitFor("PW line", () -> PwViewer.getInstance().lineView.frame != null);
        click(R.id.button_steer);
        int column = doppler.getBdStartDepth(), window = doppler.getBdWindow(), steer = doppler.getBdSteerIndex();
        // Steering must give a nonzero index, so the drag below runs along a slanted line.
        assertNotEquals(0, steer);
        DscorLayout pw = DscorLayout.getInstance("PW_VIEW_DSCOR");
        // Both points share the gate's start column and differ only in depth, then are mapped
        // through the PW layout with the current steer. A drag from 100 to 160 along the line
        // should therefore grow the window by 60 and leave the start depth alone.
        DscorLayout.Point from = pw.transform(new DscorLayout.Point(column, 100), steer);
        DscorLayout.Point to = pw.transform(new DscorLayout.Point(column, 160), steer);
        View line = PwViewer.getInstance().lineView;
        touch(line, MotionEvent.ACTION_DOWN, from.x, from.y);
        touch(line, MotionEvent.ACTION_MOVE, to.x, to.y);
        touch(line, MotionEvent.ACTION_UP, to.x, to.y);
        assertEquals(column, doppler.getBdStartDepth());
        assertEquals(window + 60, doppler.getBdWindow());

        click(R.id.button_mode_sel);
        main.bPopupView.findViewById(R.id.button_b).performClick();
        waitFor("B", () -> main.currentViewer == EnhanceViewer.getEnhanceInstance() && probe.getMode() == 0);
    }

    static void touch(View view, int action, float x, float y)
    {
        // Down time, event time and meta state are all zero; the event is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A convex SC-1S shows B/M upside down. The scan line moves only by its marker, and the rate
     * markers are grabbed where they show.
     */
    @Test
    public void bmLineAndRateMarkersMoveByTheirHandles() throws Exception
    {
        open(128, 0);
        USBMImageView image = BModeView.getInstance().bmImage;
        USMotionView motion = BModeView.getInstance().motionView;
        // Before any frame there is no marker to take.
        touch(image, MotionEvent.ACTION_DOWN, 50, 50);
        touch(image, MotionEvent.ACTION_UP, 50, 50);

        join("SC-1S AA");
        live(1);
        click(R.id.button_bm_mode);
        // The timeline must have a date at x = 15 before markers can be placed on it.
        waitFor("B/M line", () -> main.currentViewer == BModeView.getInstance() && image.markerPoint != null
                && motion.session != null && motion.session.timeline.dateAt(15) != null);
        freeze();
        Device probeDevice = main.probeManager.getController();
        int line = probeDevice.getPosition();
        // A drag that starts away from the marker leaves the line.
        float far = image.markerPoint.x > image.getWidth() / 2 ? 5 : image.getWidth() - 5;
        touch(image, MotionEvent.ACTION_DOWN, far, image.getHeight() / 2f);
        touch(image, MotionEvent.ACTION_MOVE, far, image.getHeight() / 2f);
        touch(image, MotionEvent.ACTION_UP, far, image.getHeight() / 2f);
        assertEquals(line, probeDevice.getPosition());

        // Markers on one line of the timeline have no rate.
        int y = motion.getHeight() - 20;
        touch(motion, MotionEvent.ACTION_DOWN, 10, y);
        touch(motion, MotionEvent.ACTION_MOVE, 10, y);
        touch(motion, MotionEvent.ACTION_UP, 10, y);
        // A marker pair on one line gives no time span, so the rate shows as "- bpm".
        assertEquals(main.getString(R.string.heart_beat) + "- bpm", motion.rateText.getText().toString());
        // The handle shows where it was pressed (the centre of its green cross), and is taken there.
        Bitmap shown = Bitmap.createBitmap(motion.getWidth(), motion.getHeight(), Bitmap.Config.ARGB_8888);
        motion.draw(new Canvas(shown));
        // The drawn pixel at the press point must be mostly green, where the handle's cross is.
        int handle = shown.getPixel(10, y);
        assertTrue(Color.green(handle) > 150 && Color.red(handle) < 100);
        touch(motion, MotionEvent.ACTION_DOWN, 10, y);
        touch(motion, MotionEvent.ACTION_MOVE, 40, y);
        touch(motion, MotionEvent.ACTION_UP, 40, y);
        // Dragging the handle 30 px along the timeline gives the markers a span, so a number
        // followed by bpm appears.
        assertTrue(motion.rateText.getText().toString(), motion.rateText.getText().toString().matches(".*\\d+bpm"));
    }

    @Test
    public void cineStepsPlaysAndSurvivesAClear() throws Exception
    {
        open(160, 0);
        join(SL1S);
        live(5);
        freeze();
        assertEquals(1f, main.playButton.getAlpha(), 0f);
        int n = main.viewStates.size();
        // After freezing, the shown index is the last state, n - 1.
        assertEquals(n - 1, main.viewIndex);

        // The viewers send 8193/8194 for a horizontal swipe while the probe is frozen.
        main.messageHandler.sendEmptyMessage(8193);
        idle();
        // One swipe message steps back one state, to n - 2.
        assertEquals(n - 2, main.viewIndex);
        click(R.id.button_play);
        waitFor("played", () -> !main.playing);
        idle();
        // Play runs through to the end and leaves the index on the last state again.
        assertEquals(n - 1, main.viewIndex);

        // A step queued before a history clear, and a swipe after it, must not step out of range.
        main.viewStates.clear();
        main.messageHandler.obtainMessage(10003, n - 1).sendToTarget();
        main.messageHandler.sendEmptyMessage(8193);
        idle();
    }

    @Test
    public void marksStayWithTheirFrameAndBiopsyGuideShows() throws Exception
    {
        open(160, 0);
        join(SL1S);
        live(3);
        freeze();
        GeneralView viewer = (GeneralView) main.currentViewer;
        int n = main.viewStates.size();

        click(R.id.button_annote);
        // The annotation button creates the primary guide in the mark view.
        assertNotNull(viewer.markView.primaryGuide);
        main.messageHandler.sendEmptyMessage(8193);
        idle();
        click(R.id.button_measure);
        main.measurePopupView.findViewById(R.id.measure_length).performClick();
        assertTrue(viewer.markView.primaryMark instanceof DistanceMeasurement);
        // The annotation was made on state n - 1 and the measurement, after one swipe back, on
        // state n - 2; each state keeps its own layers.
        assertEquals(1, main.viewStates.get(n - 1).layers.getCount(2));
        assertEquals(1, main.viewStates.get(n - 2).layers.getCount(1));
        click(R.id.button_clear);
        // Clear acts on the shown state, n - 2.
        assertEquals(0, main.viewStates.get(n - 2).layers.getCount(0));

        click(R.id.button_biopsy);
        main.biopsyPopupView.findViewById(R.id.biopsy_inplane).performClick();
        // In-plane sets the static biopsy type to 1, and clear sets it back to 0.
        assertEquals(1, USBiopsyView.biopsyType);
        click(R.id.button_biopsy);
        main.biopsyPopupView.findViewById(R.id.biopsy_clear).performClick();
        assertEquals(0, USBiopsyView.biopsyType);
    }

    @Test
    public void saveImageWritesJpegAndDicomOfTheShownFrame() throws Exception
    {
        open(160, 0);
        join(SL1S);
        live(3);
        freeze();
        Report patient = new Report();
        patient.setName("Li Lei");
        patient.setId("A12");
        patient.setSex(1);
        patient.setBirthDate(new SimpleDateFormat("yyyyMMdd").parse("19900517"));
        // Hands the patient to the activity as an activity result with request code 10004, as if
        // it came back from another screen.
        main.onActivityResult(10004, Activity.RESULT_OK, new Intent().putExtra("Patient", patient));
        // Steps back one frame so the saved image is not simply the latest one, which makes the
        // timestamp check below meaningful.
        main.messageHandler.sendEmptyMessage(8193);
        idle();

        click(R.id.button_save_image);
        // The shown image is captured again here and compared to both files.
        Bitmap shown = MainActivity.captureView(main.imageArea);
        Bitmap jpeg = decode(saved(".jpg"));
        assertEquals(shown.getWidth(), jpeg.getWidth());
        assertEquals(shown.getHeight(), jpeg.getHeight());

        Map<Integer, byte[]> dicom = readDicom(saved(".dcm"));
        assertEquals("Li Lei", text(dicom, 0x00100010));
        assertEquals("A12", text(dicom, 0x00100020));
        assertEquals("19900517", text(dicom, 0x00100030));
        // Sex value 1 is expected as "M".
        assertEquals("M", text(dicom, 0x00100040));
        assertEquals("US", text(dicom, 0x00080060));
        // The model name is the SSID without its trailing part, "SL-1S".
        assertEquals("SL-1S", text(dicom, 0x00081090));
        // The content time must be the timestamp of the state being shown, not of the newest
        // state.
        assertEquals(new SimpleDateFormat("HHmmss.SSS").format(main.viewStates.get(main.viewIndex).data.timestamp), text(dicom, 0x00080033));
        // Rows is a 2-byte little endian value and must equal the captured height.
        ByteBuffer rows = ByteBuffer.wrap(dicom.get(0x00280010)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(shown.getHeight(), rows.getShort());
        byte[] rgb = dicom.get(0x7FE00010);
        // Pixel data is packed RGB, three bytes per pixel row by row, compared against each
        // captured pixel with alpha masked off.
        for (int y = 0, i = 0; y < shown.getHeight(); y++)
            for (int x = 0; x < shown.getWidth(); x++, i += 3)
                assertEquals(shown.getPixel(x, y) & 0xFFFFFF, (rgb[i] & 0xFF) << 16 | (rgb[i + 1] & 0xFF) << 8 | rgb[i + 2] & 0xFF);
    }

    /**
     * Robolectric encodes nothing: its MediaCodec copies each input buffer to the output and its
     * MediaMuxer writes the samples as they come, so the file holds one YUV 4:2:0 frame per state
     * instead of H.264 in MP4.
     */
    @Test
    public void saveVideoWritesEveryStateWithProgress() throws Exception
    {
        open(160, 0);
        join(SL1S);
        live(4);
        freeze();
        // Each side is rounded to the nearest multiple of 16: a width of 411 gives (419 / 16) * 16
        // = 416, and 405 gives 400.
        int width = (main.imageArea.getWidth() + 8) / 16 * 16, height = (main.imageArea.getHeight() + 8) / 16 * 16;
        // A YUV 4:2:0 frame takes 1.5 bytes per pixel; 416 × 400 gives 249600 bytes.
        int frameSize = width * height * 3 / 2, n = main.viewStates.size();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // Registers an AVC encoder that accepts semi-planar YUV 4:2:0, so the app finds a codec to
        // use.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        // Input and output buffers are one frame each, and the output is the input unchanged.
        ShadowMediaCodec.addEncoder("avc", new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));

        click(R.id.button_save_video);
        waitFor("video saved", () -> !main.savingVideo);
        // Every recorded state is written once; four states of 249600 bytes make 998400.
        assertEquals((long) n * frameSize, saved(".mp4").length());
        assertEquals("100%", main.saveVideoCount.getText().toString());
    }

    @Test
    public void patientDataComesBackOntoTheImageAndWithTheReport() throws Exception
    {
        open(160, 0);
        click(R.id.button_patient);
        // The intent the patient button started is reused both to build PatientActivity and to
        // route its result back.
        Intent toPatient = shadowOf(main).getNextStartedActivity();
        PatientActivity edit = Robolectric.buildActivity(PatientActivity.class, toPatient).setup().get();
        ((EditText) edit.findViewById(R.id.patient_name)).setText("Li Lei");
        ((EditText) edit.findViewById(R.id.patient_id)).setText("A12");
        ((DatePicker) edit.findViewById(R.id.patient_datepicker)).updateDate(2000, 0, 1);
        ((RadioButton) edit.findViewById(R.id.patient_radiom)).setChecked(true);
        edit.findViewById(R.id.patient_sure).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(main).receiveResult(toPatient, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(main.getString(R.string.name) + " Li Lei", main.patientNameLabel.getText().toString());
        assertEquals(main.getString(R.string.id) + " A12", main.patientIdLabel.getText().toString());
        assertEquals(main.getString(R.string.sex) + " " + main.getString(R.string.Male), main.patientSexLabel.getText().toString());
        Calendar now = Calendar.getInstance();
        float age = Float.parseFloat(main.patientAgeLabel.getText().toString().substring(main.getString(R.string.age).length() + 1));
        // Age is checked as whole years since 2000 plus the year's fraction so far, within 0.11.
        // On day 73 of a year 25 years later it comes to about 25.2.
        assertEquals(now.get(Calendar.YEAR) - 2000 + now.get(Calendar.DAY_OF_YEAR) / 365f, age, 0.11);

        // Opening the report from the patient screen keeps the edits.
        edit = Robolectric.buildActivity(PatientActivity.class, toPatient).setup().get();
        ((EditText) edit.findViewById(R.id.patient_name)).setText("Wang");
        edit.findViewById(R.id.patient_report).performClick();
        assertEquals(ReportActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // Opening the report also sets RESULT_OK with the patient as edited, so "Wang" comes back.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Wang", ((Report) shadowOf(edit).getResultIntent().getSerializableExtra("Patient")).getName());
    }

    @Test
    public void reportBridgeSendsTheImageAndSavesThePage() throws Exception
    {
        open(160, 0);
        join(SL1S);
        live(1);
        freeze();
        // The patient button is pressed before the report screen is built by hand.
        click(R.id.button_patient);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        WebView web = (WebView) report.findViewById(R.id.webview);
        // The page's side of the bridge is the object registered on the WebView under the name
        // "hello".
        ReportActivity.JsBridge hello = (ReportActivity.JsBridge) shadowOf(web).getJavascriptInterface("hello");

        // The page asks for the image as it loads, and gets it through loadMTForJSWithJson.
        hello.loadJSForMTWithJson("{\"Function\":\"loadImage\",\"Param\":\"\"}");
        idle();
        String url = shadowOf(web).getLastLoadedUrl();
        String head = "javascript:loadMTForJSWithJson('{\"Function\":\"loadRawImage\",\"Param\":\"";
        assertTrue(url, url.startsWith(head));
        // The Base64 JPEG runs from the end of head to just before the last four characters, which
        // close the JSON and the JavaScript call.
        byte[] jpeg = Base64.decode(url.substring(head.length(), url.length() - 4), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(main.rawImage.getWidth(), sent.getWidth());
        // The image sent to the page has the raw image's size.
        assertEquals(main.rawImage.getHeight(), sent.getHeight());

        // Save sends the rendered page back as a data URL.
        Bitmap page = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.PNG, 100, png);
        hello.loadJSForMTWithJson("{\"Function\":\"saveReport\",\"Param\":\"data:image/png;base64,"
                + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}");
        idle();
        Bitmap stored = decode(saved(".jpg"));
        assertEquals(40, stored.getWidth());
        // The page is stored as JPEG, so its centre is only checked to be close to pure red.
        assertTrue(Color.red(stored.getPixel(20, 15)) > 240 && Color.green(stored.getPixel(20, 15)) < 16);
        // The report screen finishes once the page is saved.
        assertTrue(report.isFinishing());
    }

    static void pressBack(Activity activity)
    {
        // Back is sent as a key down and a key up, the same as a hardware key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Back goes back a page in the report while it has one, then leaves the report. */
    @Test
    public void reportBackStepsBackAPageThenLeaves() throws Exception
    {
        open(160, 0);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        WebView web = (WebView) report.findViewById(R.id.webview);
        // The report page, then a page it links to.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("file:///android_asset/next.html");
        pressBack(report);
        // The first back press goes back one page and does not finish.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(report.isFinishing());
        pressBack(report);
        // The second press, with nothing to go back to, finishes the report.
        assertTrue(report.isFinishing());
    }

    @Test
    public void settingsReturnTheChosenChannelToTheProbe() throws Exception
    {
        open(160, 0);
        join(SL1S);
        click(R.id.button_preset);
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        // The settings screen is opened with channel 1 for this model.
        assertEquals(1, toSettings.getIntExtra("channel", 0));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();

        Switch info = (Switch) settings.findViewById(R.id.setting_switch);
        // The switch writes straight into the static showPatientInfo; it is flipped back so later
        // tests see the old value.
        info.setChecked(!info.isChecked());
        assertEquals(info.isChecked(), BaseViewer.showPatientInfo);
        info.setChecked(!info.isChecked());

        // The wheel reports the row it stopped on: "2.4G CHANNEL 6".
        settings.wheelView.listener.onIndexChanged(5);
        settings.findViewById(R.id.setting_select).performClick();
        Intent result = shadowOf(settings).getResultIntent();
        // Row index 5 on the 2.4G list gives channel 6.
        assertEquals(6, result.getIntExtra("channel", 0));
        shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, result);
        waitFor("probe on channel 6", () -> probe.getChannel() == 6);
    }

    @Test
    public void needleEnhanceFollowsTheInPlaneGuide() throws Exception
    {
        open(128, 0);
        join("SL-3T AA");
        live(2);
        USBiopsyView guide = EnhanceViewer.getEnhanceInstance().biopsyView;
        click(R.id.button_biopsy);
        // Needle enhance stays disabled until an in-plane guide is chosen.
        assertFalse(main.biopsyPopupView.findViewById(R.id.biopsy_enhance).isEnabled());
        main.biopsyPopupView.findViewById(R.id.biopsy_inplane).performClick();
        click(R.id.button_biopsy);
        main.biopsyPopupView.findViewById(R.id.biopsy_enhance).performClick();
        assertTrue(guide.enhanced);
        click(R.id.button_biopsy);
        main.biopsyPopupView.findViewById(R.id.biopsy_outplane).performClick();
        // Switching to out-of-plane turns enhance off again.
        assertFalse(guide.enhanced);
    }

    @Test
    public void fiveGigahertzProbeMovesToTheChosenChannel() throws Exception
    {
        open(128, 0);
        join("SL-2T AR");
        click(R.id.button_preset);
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
        // Drawing lays out the wheel so its selected item can be read; for this model it starts on
        // channel 149.
        settings.wheelView.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        assertEquals("5G CHANNEL 149", settings.channelNames.get(settings.wheelView.getSelectedItem()));

        // Index 4 on the 5G list is expected to give channel 153.
        settings.wheelView.listener.onIndexChanged(4);
        settings.findViewById(R.id.setting_select).performClick();
        shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        waitFor("probe on channel 153", () -> probe.getChannel() == 153);
    }

    @Test
    public void settingsSelectWithoutScrollingKeepsTheChannel()
    {
        // Selecting without scrolling must return the channel given in the intent, both for 149
        // and for 36.
        for (int channel : new int[]{149, 36})
        {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                    .putExtra("channel", channel).putExtra("is5g", true);
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
            settings.findViewById(R.id.setting_select).performClick();
            assertEquals(channel, shadowOf(settings).getResultIntent().getIntExtra("channel", 0));
        }
    }

    /** Elements of an explicit VR little endian file, by tag; values keep their padding. */
    static Map<Integer, byte[]> readDicom(File file) throws Exception
    {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The file starts with a 128-byte preamble followed by the four ASCII bytes "DICM".
        assertEquals("DICM", new String(bytes, 128, 4, "US-ASCII"));
        // Elements are read from offset 132 onwards, after the preamble and the marker.
        ByteBuffer in = ByteBuffer.wrap(bytes, 132, bytes.length - 132).order(ByteOrder.LITTLE_ENDIAN);
        Map<Integer, byte[]> elements = new HashMap<>();
        while (in.hasRemaining())
        {
            // The tag is the group shifted up 16 bits joined with the element, so group 0x0010 and
            // element 0x0010 give 0x00100010.
            int tag = (in.getShort() & 0xFFFF) << 16 | in.getShort() & 0xFFFF;
            String vr = new String(new byte[]{in.get(), in.get()}, "US-ASCII");
            // For OB, these two bytes are the reserved field and the real length follows as a
            // 4-byte int; every other VR keeps this 2-byte length.
            int length = in.getShort() & 0xFFFF;
            if (vr.equals("OB"))
                length = in.getInt();
            byte[] value = new byte[length];
            in.get(value);
            // A repeated tag replaces the earlier value.
            elements.put(tag, value);
        }
        assertNotEquals(0, elements.size());
        return elements;
    }

    static String text(Map<Integer, byte[]> elements, int tag) throws Exception
    {
        // Decodes the value as UTF-8 and trims the padding that keeps each value an even length.
        return new String(elements.get(tag), "UTF-8").trim();
    }
}
