/*
 * Drives the probe imaging screen: it picks a tablet or phone layout, registers a
 * ProbeEventHandler with the shared ProbeManager and turns each incoming ScanFrame2 into a
 * ViewState kept in a bounded history. Each frame is drawn by one of several singleton viewers,
 * chosen by the frame's type, and that choice also sets the mode flags (bmMode, colorMode, pwMode,
 * popEnabled). The handler callbacks, the click and seek bar listeners and a one-second update
 * timer all share those flags together with imaging, playing and savingVideo, and updateButtons
 * turns them into enabled, dimmed or hidden controls. Replay, history stepping and video export
 * walk the same viewStates list through messages posted to messageHandler. Settings and patient
 * screens are started for results that come back through onActivityResult under 10001 and 10004.
 */
package com.mimero.wirelessusg3;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.probe.AudioFrame;
import com.mimero.probe.AudioPlayer;
import com.mimero.probe.BaseProbeSettings;
import com.mimero.probe.Device;
import com.mimero.probe.Examination;
import com.mimero.probe.FrameCache;
import com.mimero.probe.FrameProcessor;
import com.mimero.probe.ImagingSettings;
import com.mimero.probe.MessageListener;
import com.mimero.probe.ProbeManager;
import com.mimero.probe.DscorLayout;
import com.mimero.probe.ScanFrame2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is the click listener for the screen's buttons and for the entries inside its
 * popups, the change listener for the eight TGC seek bars, and the EasyPermissions callback for
 * the storage requests made before saving images or video.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, EasyPermissions.PermissionCallbacks
{
    /**
     * Assigned in onCreate after initViews has bound the widgets, and not reset in onDestroy.
     */
    public static MainActivity instance;

    /**
     * Inflated once in initViews and passed to every BaseViewer.switchViewer call, so the patient
     * labels that onActivityResult fills in move along with whichever viewer is shown.
     */
    public static View patientView;

    /**
     * Display size in pixels, read once in onCreate; the TGC popup opened from the pop layout
     * sizes itself as fractions of these two values.
     */
    private float screenWidth, screenHeight;
    protected com.mimero.probe.ProbeManager probeManager;
    ArrayList<ScanFrame2> frameList = new ArrayList<ScanFrame2>();
    int frameCount = 0;

    /**
     * History of received frames, oldest first, capped at maxFrames by dropping index 0. It is
     * emptied when the viewer switches to or from B/M, when the controller's display mode changes
     * and when the probe goes live, and the replay, stepping and export code all index into it.
     */
    ArrayList<ViewState> viewStates = new ArrayList<ViewState>();
    /**
     * Index of the state on screen; showState and the DICOM save need it within 0 to size-1, and
     * onDataReceived moves it to the newest entry.
     */
    int viewIndex = 0;
    /**
     * Latest state built by onDataReceived; the enhance and general branches draw from it and take
     * its layers rather than use the frame argument directly.
     */
    ViewState currentState = null;
    /**
     * Starts as the null panel, so reads such as showPatientInfo and calls such as setInfoVisible
     * have a viewer to act on before the first frame arrives.
     */
    BaseViewer currentViewer = NullViewerPanel.getInstance();

    /**
     * Sent to PatientActivity as the "Patient" extra, replaced by the Report that comes back, and
     * passed to DicomWriter when an image is saved.
     */
    Report patient = new Report();

    ExaminationAdapter examAdapter;
    /**
     * Exam presets taken from the examination's examSettings; a spinner position indexes both this
     * list and examNames, since both are filled in the same loop.
     */
    List<com.mimero.probe.CommandMessage> examList;

    /**
     * Mode flags that onDataReceived sets from the type of the latest accepted frame;
     * updateButtons reads them to decide which controls are usable.
     */
    boolean bmMode = false;
    boolean colorMode = false;
    boolean spareFlag = false;
    boolean pwMode = false;
    /**
     * Set and cleared by onStateChanged; it gates the freeze button and whether a channel chosen
     * in settings is sent to the probe.
     */
    boolean probeConnected = false;
    /**
     * Mirrors the liveStream value from onModeChanged and is cleared on disconnect; updateButtons
     * splits almost every rule on it.
     */
    boolean imaging = false;
    /**
     * Lets the pop layout, which opens the TGC popup, be enabled while imaging; the colour, PW and
     * enhance branches set it and the B/M and general branches clear it.
     */
    boolean popEnabled = false;
    /**
     * True while playTimer is stepping through the history; a new frame, the freeze button, a
     * second play press or the timer's own last step clears it.
     */
    boolean playing = false;
    /**
     * Both capability flags are cleared on every exam change and set again only from the new
     * exam's hasGainAdjust and isBeamCapable.
     */
    boolean gainAdjustable = false;
    boolean beamCapable = false;

    /**
     * While true, onDataReceived and onModeChanged return without doing anything, so the history
     * being encoded keeps its size and order until onVideoSaved clears the flag.
     */
    boolean savingVideo = false;
    /**
     * Taken from the linear flag of the latest non-B/M frame's header; updateButtons shows the
     * steer button in colour, PDI and PW modes only when it is true.
     */
    boolean steerable = false;
    /**
     * Last controller state seen by onDataReceived. Values 5, 6 and 7 are the states the colour,
     * PDI and PW popup entries request, and updateButtons shows the extra colour controls only for
     * them.
     */
    int displayMode = 0;

    /**
     * Cap on viewStates: with 100, the 101st frame removes the oldest state so the list stays at
     * 100.
     */
    public static int maxFrames = 100;

    /**
     * Kept static so the static saveBitmap can add the name to file names; onActivityResult sets
     * it from the returned Report, and while it is null files carry only the timestamp.
     */
    private static String patientName = null, placeholderA=null, placeholderB=null, placeholderC=null;
    /**
     * Screens whose layout size class is large or above count as tablets: the size bits are masked
     * out of screenLayout and compared with SCREENLAYOUT_SIZE_LARGE, so small and normal phones
     * return false.
     */
    public static boolean isTablet(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Sets layout and orientation first, then binds the views in initViews before the handler is
     * added to the probe manager, because the handler's callbacks write straight into those
     * widgets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("tttt", "onCreate: ");
        // Tablets use the landscape layout and phones the portrait one; the orientation is
        // requested only when the current request differs from it.
        if (isTablet(this))
        {
            setContentView(R.layout.activity_main);
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        else
        {
            setContentView(R.layout.activity_main_phone);
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // The screen-on flag stays off until onModeChanged reports a live stream.
        setKeepScreen(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        WindowManager wm = getWindowManager();
        // Raw default display size, later used only to size the TGC popup.
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        probeHandler = new ProbeEventHandler();

        initViews();

        instance = this;
        probeManager = com.mimero.probe.ProbeManager.getInstance(this);
        // Model names the probe manager is told this screen supports; the list ends with the entry
        // "-".
        String[] models = {"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SS-1", "SS-2", "SS-1A", "SS-1S", "SS-2S", "SS-3S", "SC-1S", "SC-2S", "SL-1",
        "SL-2", "SL-3", "SL-1S", "SL-2S", "SL-3S", "SL-3V", "SL-2C", "SS-3C", "SX-1", "SL-2T", "SL-3T", "-"};
        probeManager.setSupportedModels(models);
        probeManager.addHandler(probeHandler);
        // Monitoring is switched on and then the update timer starts, which posts 10002 every
        // second so updateButtons runs on the main thread.
        probeManager.setMonitoring(true);
        startUpdateTimer();

        USBiopsyView.init();

    }

    /**
     * Picks the viewer by frame type in this order: B/M, then colour or PDI, then
     * PW, then image settings, then general. index must lie within 0 to size-1, or get
     * throws.
     */
    private void showState(int index)
    {
        ViewState state = viewStates.get(index);
        // count is read before drawing and feeds the counter, which is 1-based: index 0 of 5
        // states shows 1 of 5.
        int count = viewStates.size();

        if (state.data.isBmMode())
        {
            BaseViewer.switchViewer(imageArea, BModeView.getInstance(), patientView);
            BModeView.getInstance().drawFrame(state.data);
        }
        else if (state.data.isColor() || state.data.isPdi())
        {
            BaseViewer.switchViewer(imageArea, ColorViewer.getColorInstance(), patientView);
            ColorViewer.getColorInstance().drawFrame(state.data);
        }
        else
        {
            // Only the PW, enhance and general branches get past the B/M and colour checks, and
            // only the enhance and general viewers get the state's stored layers back.
            if (state.data.isPw())
            {
                // PW frames are also fed to the audio player, so stepping through PW
                // states plays their audio again.
                AudioPlayer.getInstance().onFrame((AudioFrame) state.data);
                BaseViewer.switchViewer(imageArea, PwViewer.getInstance(), patientView);
                PwViewer.getInstance().drawFrame(state.data);
            }
            else if (state.data.hasImageSettings())
            {
                Log.d("ttttt", "playImage: " + index);
                BaseViewer.switchViewer(imageArea, EnhanceViewer.getEnhanceInstance(), patientView);
                EnhanceViewer.getEnhanceInstance().drawFrame(state.data);
                EnhanceViewer.getEnhanceInstance().setLayers(state.layers);
            }
            else
            {
                BaseViewer.switchViewer(imageArea, GeneralView.getInstance(), patientView);
                GeneralView.getInstance().drawFrame(state.data);
                GeneralView.getInstance().setLayers(state.layers);
            }
        }


        BaseViewer.getCurrentViewer().setCounter(index + 1, count);
    }

    /**
     * Reads versionName from this package's PackageInfo; initViews catches the
     * NameNotFoundException and leaves the label as the layout set it.
     */
    private String getVersionName() throws PackageManager.NameNotFoundException
    {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        String version = packInfo.versionName;
        return version;
    }

    /**
     * Binds the screen's widgets, registers this activity as their click listener, prepares the
     * exam spinner with a placeholder entry and attaches the activity to each viewer singleton. It
     * has to run before the probe handler is registered, since the handler writes into these
     * fields.
     */
    void initViews()
    {
        mainView = findViewById(R.id.main_view);
        versionLabel = (TextView) findViewById(R.id.version_name);
        try
        {
            versionLabel.setText("V " + getVersionName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        wifiLabel = (TextView) findViewById(R.id.wifilabel);

        wifiButton = findViewById(R.id.button_wifi);
        wifiButton.setOnClickListener(this);
        freezeButton = findViewById(R.id.button_frezz);
        freezeButton.setOnClickListener(this);
        gainAddButton = findViewById(R.id.button_gain_add);
        gainAddButton.setOnClickListener(this);
        gainMinusButton = findViewById(R.id.button_gain_minus);
        gainMinusButton.setOnClickListener(this);
        focusButton = findViewById(R.id.button_focuspos);
        focusButton.setOnClickListener(this);
        dynamicRangeButton = findViewById(R.id.button_dynamicrange);
        dynamicRangeButton.setOnClickListener(this);
        harmonicButton = findViewById(R.id.button_harmonic);
        harmonicButton.setOnClickListener(this);
        imageEnhanceButton = findViewById(R.id.button_imageenhance);
        imageEnhanceButton.setOnClickListener(this);

        bModeButton = findViewById(R.id.button_b_mode);
        bModeButton.setOnClickListener(this);
        bmModeButton = findViewById(R.id.button_bm_mode);
        bmModeButton.setOnClickListener(this);
        patientButton = findViewById(R.id.button_patient);
        patientButton.setOnClickListener(this);
        playButton = findViewById(R.id.button_play);
        playButton.setOnClickListener(this);
        measureButton = findViewById(R.id.button_measure);
        measureButton.setOnClickListener(this);
        annotateButton = findViewById(R.id.button_annote);
        annotateButton.setOnClickListener(this);
        clearButton = findViewById(R.id.button_clear);
        clearButton.setOnClickListener(this);
        saveImageButton = findViewById(R.id.button_save_image);
        saveImageButton.setOnClickListener(this);
        saveVideoButton = findViewById(R.id.button_save_video);
        saveVideoButton.setOnClickListener(this);
        biopsyButton = findViewById(R.id.button_biopsy);
        biopsyButton.setOnClickListener(this);
        presetButton = findViewById(R.id.button_preset);
        presetButton.setOnClickListener(this);

        modeSelButton = (Button) findViewById(R.id.button_mode_sel);
        modeSelButton.setOnClickListener(this);
        steerButton = (Button) findViewById(R.id.button_steer);
        steerButton.setOnClickListener(this);
        colorGainIncButton = findViewById(R.id.button_color_gaininc);
        colorGainIncButton.setOnClickListener(this);
        colorGainDecButton = findViewById(R.id.button_color_gaindec);
        colorGainDecButton.setOnClickListener(this);
        moveSizeButton = (Button) findViewById(R.id.button_move_size);
        moveSizeButton.setOnClickListener(this);
        volumeButton = (Button) findViewById(R.id.button_volume);
        volumeButton.setOnClickListener(this);
        angleButton = (Button) findViewById(R.id.button_angle);
        angleButton.setOnClickListener(this);

        // On phones the five text buttons for the colour and PW controls drop to text size 15.
        if (!isTablet(this))
        {
            modeSelButton.setTextSize(15);
            steerButton.setTextSize(15);
            angleButton.setTextSize(15);
            moveSizeButton.setTextSize(15);
            volumeButton.setTextSize(15);
        }

        copyView = (ImageView) findViewById(R.id.copy_view);
        imageArea = (LinearLayout) findViewById(R.id.image_area);

        // The pop layout is made clickable so a tap reaches onClick and opens the TGC popup;
        // updateButtons enables it only while imaging with popEnabled set.
        popLayout = (RelativeLayout) findViewById(R.id.pop_layout);
        popLayout.setClickable(true);
        popLayout.setOnClickListener(this);

        saveVideoProgress = (ProgressBar) findViewById(R.id.save_video_progressbar);
        saveVideoCount = (TextView) findViewById(R.id.save_video_count);

        // The spinner starts with a single placeholder entry and disabled; onExaminationChanged
        // replaces the entries with the probe's exam names and enables it.
        examNames.add(getResources().getString(R.string.examination));
        examAdapter = new ExaminationAdapter(this, examNames);
        examSpinner = findViewById(R.id.spinner);
        examSpinner.setAdapter(examAdapter);
        examSpinner.setEnabled(false);
        examSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                Log.d("dddd", "onItemSelected: " + i);
                // Choosing position i loads that preset's payload into the controller and records
                // its command as the exam for the current model code; with no exam list or no
                // controller the selection changes nothing on the probe.
                Device ctrl = probeManager.getController();
                Examination exam = probeManager.getExamination();

                if (examList != null && ctrl != null)
                {
                    ctrl.loadJson(examList.get(i).payload);
                    exam.setExam(examList.get(i).command, exam.getModelCode());
                    Log.d("dddd", "onItemSelected: " + examList.get(i).payload);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // Inflated without a parent; BaseViewer.switchViewer places it in the image area next to
        // each viewer it shows.
        patientView = getLayoutInflater().inflate(R.layout.patient_view, null);
        patientNameLabel = (TextView) patientView.findViewById(R.id.patient_name_label);
        patientIdLabel = (TextView) patientView.findViewById(R.id.patient_id_label);
        patientSexLabel = (TextView) patientView.findViewById(R.id.patient_sex_label);
        patientAgeLabel = (TextView) patientView.findViewById(R.id.patient_age_label);

        // The null panel is shown first and stays on screen until the first frame picks a real
        // viewer.
        NullViewerPanel.getInstance().attachActivity(this);
        BaseViewer.switchViewer(imageArea, NullViewerPanel.getInstance(), patientView);
        GeneralView.getInstance().attachActivity(this);
        EnhanceViewer.getEnhanceInstance().attachActivity(this);
        ColorViewer.getColorInstance().attachActivity(this);
        BModeView.getInstance().attachActivity(this);
        PwViewer.getInstance().attachActivity(this);

        // Restores the saved information setting, true when absent, onto the current viewer, which
        // at this point is still the null panel.
        SharedPreferences p = PreferencesHelper.getPreferences(this);
        setShowInformation(p.getBoolean("SHOW_INFOOMATION", true));
    }

    //-- Video Save ---------------------------------------------------------------------------------

    public void scanFile(String path)
    {
        Intent m = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        sendBroadcast(m);
    }

    /**
     * Set as the VideoEncoder callback in saveVideo: captureFrame renders one history state into a
     * bitmap of the requested size and onVideoSaved puts the screen back once the file is written.
     */
    public class VideoSaveListener
    {
        /**
         * Returns null for an index outside the history. For a valid one it resets the matching
         * viewer, draws the state, sets the counter and live label 1, then paints the image area
         * into a bitmap and scales it.
         */
        public Bitmap captureFrame(int index, int width, int height)
        {
            if (index >= 0 && index < viewStates.size())
            {
                Log.d("VVV", "captureBitmap: " + index);
                int count = viewStates.size();

                ViewState state = viewStates.get(index);

                // The checks run in this order: PW, then colour or PDI, then B/M,
                // then image settings, then general. A frame that matches several checks goes to the
                // first matching viewer.
                if (state.data.isPw())
                {
                    PwViewer.getInstance().reset();
                    PwViewer.getInstance().drawFrame(state.data);
                    PwViewer.getInstance().setCounter(index + 1, count);
                    PwViewer.getInstance().setLiveLabel(1);
                }
                else if (state.data.isColor() || state.data.isPdi())
                {
                    ColorViewer.getColorInstance().reset();
                    ColorViewer.getColorInstance().drawFrame(state.data);
                    ColorViewer.getColorInstance().setCounter(index + 1, count);
                    ColorViewer.getColorInstance().setLiveLabel(1);
                }
                else
                {
                    if (state.data.isBmMode())
                    {
                        BModeView.getInstance().reset();
                        BModeView.getInstance().drawFrame(state.data);
                        BModeView.getInstance().setCounter(index + 1 , count);
                        BModeView.getInstance().setLiveLabel(1);
                    }
                    else if (state.data.hasImageSettings())
                    {
                        EnhanceViewer.getEnhanceInstance().reset();
                        EnhanceViewer.getEnhanceInstance().drawFrame(state.data);
                        EnhanceViewer.getEnhanceInstance().setLayers(state.layers);
                        EnhanceViewer.getEnhanceInstance().setCounter(index + 1 , count);
                        EnhanceViewer.getEnhanceInstance().setLiveLabel(1);
                    }
                    else
                    {
                        GeneralView.getInstance().reset();
                        GeneralView.getInstance().drawFrame(state.data);
                        GeneralView.getInstance().setLayers(state.layers);
                        GeneralView.getInstance().setCounter(index + 1 , count);
                        GeneralView.getInstance().setLiveLabel(1);
                    }
                }

                View v = imageArea;

                // The image area is painted over its background, or over white when it has none,
                // the same steps captureView takes.
                Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                Drawable d = v.getBackground();
                if (d != null)
                {
                    d.draw(c);
                }
                else
                {
                    c.drawColor(Color.WHITE);
                }
                v.draw(c);

                Matrix m = new Matrix();
                // The scale factors map the view size onto the encoder size: a 600x400 area
                // encoded at 608x400 scales x by about 1.013 and y by 1.
                m.setScale((float) width / (float) v.getWidth(), (float) height / (float) v.getHeight());

                // filter false turns off bilinear filtering when the bitmap is resampled to the
                // encoder size.
                Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, v.getWidth(), v.getHeight(), m, false);

                saveVideoCount.setVisibility(View.VISIBLE);
                saveVideoProgress.setVisibility(View.VISIBLE);
                // Progress is integer percent of the history: index 49 of 200 states gives
                // 50*100/200 = 25%.
                saveVideoCount.setText("" + ((index + 1) * 100 / count) + "%");

                return scaled;

            }

            return null;
        }

        public void onVideoSaved(String filePath)
        {
            // Puts the shown viewer back on the frozen label and the counter at viewIndex, hides
            // the snapshot that covered the redraws and re-enables the screen.
            currentViewer.setLiveLabel(0);
            currentViewer.setCounter(viewIndex + 1, viewStates.size());
            copyView.setVisibility(View.INVISIBLE);
            savingVideo = false;
            // Clearing savingVideo before updateButtons lets its final block stop dimming freeze,
            // play and the save buttons.
            updateButtons();

            mainView.setEnabled(true);

            saveVideoProgress.setVisibility(View.INVISIBLE);
            saveVideoCount.setVisibility(View.INVISIBLE);

            Toast t = Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.video_complete), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();

        }
    }

    /**
     * EasyPermissions calls this again after a granted PERMISSION_SAVE_VIDEO request. With storage
     * permission it freezes the screen behind a snapshot, disables the main view and starts the
     * encoder over the whole history; without it, it only asks for the permission.
     */
    @AfterPermissionGranted(PERMISSION_SAVE_VIDEO)
    private void saveVideo()
    {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {

            // The main view stays disabled until onVideoSaved turns it back on.
            mainView.setEnabled(false);

            // The snapshot in copyView covers the image area while captureFrame redraws every
            // state underneath it.
            Bitmap captured = captureView(imageArea);
            copyView.setImageBitmap(captured);
            copyView.setVisibility(View.VISIBLE);

            // savingVideo makes the probe handler ignore new frames and mode changes until the
            // encoder reports the saved file.
            savingVideo = true;
            updateButtons();

            VideoSaveListener videoSave = new VideoSaveListener();

            VideoEncoder encoder = VideoEncoder.getInstance();
            encoder.setCallback(videoSave);

            // encoder dimensions are rounded to a multiple of 16
            int width = (imageArea.getWidth()+8)/16*16, height = (imageArea.getHeight()+8)/16*16;
            // Adding 8 before the integer division rounds to the nearest multiple: a 1000x700 area
            // becomes 1008x704, and the frame count is the history size when export starts.
            encoder.start(this, viewStates.size(), width, height);
        }
        else
            EasyPermissions.requestPermissions(this, getString(R.string.video_save_permission), PERMISSION_SAVE_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected static final int PERMISSION_SAVE_IMAGE = 10005;

    /**
     * Writes the bitmap as a quality-100 JPEG into a WirelessUSG folder on external storage, named
     * yyyy-MM-dd HHmmss plus _ and the patient name when one is set, then also inserts it into
     * MediaStore and asks the scanner to index the file.
     */
    public static void saveBitmap(Context context, Bitmap bitmap)
    {
        File mediaPath = new File(Environment.getExternalStorageDirectory(), "WirelessUSG");
        // mkdir creates only this one folder level, directly under the external storage directory.
        if (!mediaPath.exists())
            mediaPath.mkdir();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HHmmss");
        String fileName = patientName != null ? sdf.format(System.currentTimeMillis()) + "_" + patientName + ".jpg" : sdf.format(System.currentTimeMillis()) + ".jpg";
        File localFile = new File(mediaPath, fileName);

        // A failed write is only printed; the MediaStore insert and the scan request below still
        // run.
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(localFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            // insertImage stores the bitmap through the content resolver as a separate media entry
            // with a fixed title and description.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "title", "description");
            Intent m = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + localFile.getAbsolutePath()));
            context.sendBroadcast(m);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }



    /**
     * The image area as captured when the patient screen was opened; the report page asks for it
     * through WebBridge.
     */
    Bitmap rawImage;

    /**
     * The bitmap the report page embeds is the raw image itself, null until the patient screen is
     * first opened.
     */
    public static Bitmap getRawBitmap(Bitmap raw)
    {
        return raw;
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of its current size: the background drawable
     * first, or white when there is none, then the view itself. The view must already be laid out,
     * since createBitmap rejects a width or height of 0.
     */
    public static Bitmap captureView(View v)
    {
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Drawable d = v.getBackground();
        if (d != null)
            d.draw(c);
        else
            c.drawColor(Color.WHITE);
        v.draw(c);

        return bmp;
    }

    protected static final int PERMISSION_SAVE_VIDEO = 10006;

    /**
     * Receives the probe manager's callbacks for exam changes, frames, connection and live or
     * frozen mode, and applies each by writing the activity's shared flags and widgets directly.
     */
    public class ProbeEventHandler extends MessageListener
    {

        @Override
        public void onExaminationChanged(Examination newExam)
        {
            // Both capability flags are cleared first, so a lost probe, or a new exam that lacks
            // them, leaves them false.
            beamCapable = false;
            gainAdjustable = false;

            if (newExam == null)
            {
                wifiLabel.setText("");
                Log.d("TTT", "PROBE LOST");
            }
            else
            {
                Log.d("TTT", "PROBE FOUND");

                // Only exams with gain adjust get a filled spinner; each entry's label is the
                // string resource named after the preset's command, and the entry matching the
                // model's current exam is preselected, or entry 0 if none matches.
                if (newExam.hasGainAdjust())
                {
                    examSpinner.setVisibility(View.VISIBLE);
                    examList = newExam.examSettings;
                    Log.d("tttt", "onProbeFound: " + examList.size());
                    examNames.clear();
                    int selected = 0;
                    String currentExam = newExam.getExam(newExam.getModelCode());

                    for (int i = 0; i < examList.size(); i++)
                    {
                        // Each command has to name a string resource: for an unknown name
                        // getIdentifier returns 0 and getString then throws.
                        int id = getResources().getIdentifier(examList.get(i).command, "string", getPackageName());
                        Log.d("tttt", "examid: " + id);
                        Log.d("tttt", "abdomenid: 2131165217");
                        String name = getResources().getString(id);

                        examNames.add(name);
                        if (currentExam.equals(examList.get(i).command))
                            selected = i;
                    }

                    examAdapter.notifyDataSetChanged();
                    examSpinner.setEnabled(true);
                    examSpinner.setSelection(selected);
                }
                else
                {
                    examSpinner.setEnabled(false);
                    examSpinner.setVisibility(View.INVISIBLE);
                }

                // The label shows the exam's raw command text while a probe is present and is
                // emptied when it is lost.
                wifiLabel.setText(newExam.rawCommand);

                if (newExam.isBeamCapable())
                    beamCapable = true;

                if (newExam.hasGainAdjust())
                    gainAdjustable = true;

                // flipped follows the probe's timeline support. The revert setting is pushed only
                // when the general or enhance viewer is showing.
                if (newExam.supportsTimeLine())
                {
                    BaseViewer.flipped = true;
                    if (currentViewer == GeneralView.getInstance() | currentViewer == EnhanceViewer.getEnhanceInstance())
                        ((GeneralView)currentViewer).setRevert(BaseViewer.flipped);
                }
                else
                {
                    BaseViewer.flipped = false;
                    if (currentViewer == GeneralView.getInstance() | currentViewer == EnhanceViewer.getEnhanceInstance())
                        ((GeneralView)currentViewer).setRevert(BaseViewer.flipped);
                }
            }
        }

        @Override
        public void onDataReceived(ScanFrame2 frame)
        {
            // Frames arriving during video export are dropped so the history being encoded does
            // not change under the encoder.
            if (!savingVideo)
            {

                // A new frame ends replay: the timer is cancelled and any queued 10003 steps are
                // removed, so stale replay steps cannot redraw over the new frame.
                if (playing)
                {
                    playing = false;
                    playTimer.cancel();
                    messageHandler.removeMessages(10003);
                }

                ViewState state = new ViewState(frame);
                viewStates.add(state);
                // With maxFrames 100, the 101st state pushes out the oldest and viewIndex then
                // points at the new last entry, index 99.
                if (viewStates.size() > maxFrames)
                {
                    viewStates.remove(0);
                    if (frame.isBmMode())
                    {
                    }
                }
                viewIndex = viewStates.size() - 1;
                currentState = state;

                // B/M frames are drawn by BModeView. Switching to it from another viewer
                // clears the history, including the state just added, so B-mode history never
                // mixes with other frame types.
                if (frame.isBmMode())
                {
                    bmMode = true;
                    colorMode = false;
                    pwMode = false;
                    popEnabled = false;
                    examSpinner.setEnabled(false);

                    // B/M frames take the flipped setting from their own header's timeline
                    // support, not from the exam.
                    if (frame.header.supportsTimeLine())
                        BaseViewer.flipped = true;
                    else
                        BaseViewer.flipped = false;

                    // newStyle marks a switch into this viewer; only on a switch is the label
                    // alpha set from showPatientInfo, 10 when shown and 0 when hidden.
                    boolean newStyle = false;

                    if (currentViewer != BModeView.getInstance())
                    {
                        newStyle = true;
                        currentViewer = BModeView.getInstance();
                        BaseViewer.switchViewer(imageArea, currentViewer, patientView);
                        viewStates.clear();
                    }

                    currentViewer.drawFrame(frame);


                    if (newStyle)
                    {
                        if (BaseViewer.showPatientInfo)
                            BModeView.getInstance().setTextAlpha(10);
                        else
                            BModeView.getInstance().setTextAlpha(0);
                    }

                    // For exams with gain adjust and needle enhance, steering resets to 0 when a
                    // B/M frame arrives.
                    Device c = probeManager.getController();
                    Examination e = probeManager.getExamination();
                    if (e.hasGainAdjust() && e.supportsNeedleEnhance())
                        ((ImagingSettings)c).setSteering(false, 0, 0);
                }
                else
                {
                    // Coming from BModeView, the history is emptied before this frame is drawn,
                    // the state just added included.
                    if (currentViewer == BModeView.getInstance())
                        viewStates.clear();

                    // The linear header flag decides whether updateButtons shows the steer button
                    // in colour modes.
                    if (frame.header.isLinear())
                        steerable = true;
                    else
                        steerable = false;

                    // Colour or PDI frames clear flipped and go to ColorViewer, with the
                    // pop panel allowed.
                    if (frame.isColor() || frame.isPdi())
                    {
                        if (BaseViewer.flipped)
                        {
                            BaseViewer.flipped = false;
                            if (currentViewer instanceof GeneralView)
                                ((GeneralView) currentViewer).setRevert(BaseViewer.flipped = false);
                        }
                        Log.d("RRR", "");
                        colorMode = true;
                        pwMode = false;
                        popEnabled = true;
                        examSpinner.setEnabled(false);

                        // The colour, PW, enhance and general branches follow one pattern: note
                        // whether the viewer changes, make it current, switch the image area to
                        // it, draw, then set the label alpha only after a switch.
                        boolean newStyle = false;
                        if (currentViewer != ColorViewer.getColorInstance())
                            newStyle = true;


                        currentViewer = ColorViewer.getColorInstance();
                        BaseViewer.switchViewer(imageArea, ColorViewer.getColorInstance(), patientView);
                        ColorViewer.getColorInstance().drawFrame(frame);
                        // The viewer gets the activity's handler so it can post its own messages
                        // back to messageHandler.
                        ColorViewer.getColorInstance().setParentHandler(messageHandler);

                        if (newStyle)
                        {
                            if (BaseViewer.showPatientInfo)
                                ColorViewer.getColorInstance().setLabelAlpha(10);
                            else
                                ColorViewer.getColorInstance().setLabelAlpha(0);
                        }
                    }
                    else
                    {
                        // PW frames clear flipped without pushing a revert, feed the audio player
                        // and go to PwViewer, which gets no parent handler in this branch.
                        if (frame.isPw())
                        {
                            if (BaseViewer.flipped)
                            {
                                BaseViewer.flipped = false;
                            }
                            AudioPlayer.getInstance().onFrame((AudioFrame) frame);
                            pwMode = true;
                            colorMode = false;
                            popEnabled = true;
                            examSpinner.setEnabled(false);

                            boolean newStyle = false;
                            if (currentViewer != PwViewer.getInstance())
                                newStyle = true;

                            currentViewer = PwViewer.getInstance();
                            BaseViewer.switchViewer(imageArea, PwViewer.getInstance(), patientView);
                            PwViewer.getInstance().drawFrame(frame);


                            if (newStyle)
                            {
                                if (BaseViewer.showPatientInfo)
                                    PwViewer.getInstance().setTextAlpha(10);
                                else
                                    PwViewer.getInstance().setTextAlpha(0);
                            }
                        }
                        else if (frame.hasImageSettings())
                        {
                            Log.d("ttttt", "------>enhance");
                            colorMode = false;
                            pwMode = false;
                            popEnabled = true;
                            // The enhance branch is the only frame type that leaves the exam
                            // spinner enabled.
                            examSpinner.setEnabled(true);

                            boolean newStyle = false;
                            if (currentViewer != EnhanceViewer.getEnhanceInstance())
                                newStyle = true;

                            currentViewer = EnhanceViewer.getEnhanceInstance();
                            BaseViewer.switchViewer(imageArea, currentViewer, patientView);
                            // Drawn from currentState, the state just built from this frame,
                            // together with its layers.
                            currentViewer.drawFrame(currentState.data);
                            EnhanceViewer.getEnhanceInstance().setLayers(currentState.layers);
                            EnhanceViewer.getEnhanceInstance().setParentHandler(messageHandler);

                            if (newStyle)
                            {
                                if (BaseViewer.showPatientInfo)
                                    EnhanceViewer.getEnhanceInstance().setLabelAlpha(10);
                                else
                                    EnhanceViewer.getEnhanceInstance().setLabelAlpha(0);
                            }
                        }
                        else
                        {
                            Log.d("ttttt", "------>general");
                            colorMode = false;
                            pwMode = false;
                            popEnabled = false;
                            examSpinner.setEnabled(false);

                            boolean newStyle = false;
                            if (currentViewer != GeneralView.getInstance())
                                newStyle = true;

                            currentViewer = GeneralView.getInstance();
                            BaseViewer.switchViewer(imageArea, currentViewer, patientView);
                            // The general viewer also draws currentState with its layers and gets
                            // the activity's handler.
                            currentViewer.drawFrame(currentState.data);
                            GeneralView.getInstance().setLayers(currentState.layers);
                            GeneralView.getInstance().setParentHandler(messageHandler);

                            if (newStyle)
                            {
                                if (BaseViewer.showPatientInfo)
                                    GeneralView.getInstance().setLabelAlpha(10);
                                else
                                    GeneralView.getInstance().setLabelAlpha(0);
                            }
                        }
                    }

                    // bmMode still holds the previous frame's type at this point because it is
                    // reset just below. The unpause therefore happens only on the first
                    // non-B/M frame after a run of B/M ones.
                    if (bmMode)
                    {
                        Examination e = probeManager.getExamination();
                        if (e.hasGainAdjust() && e.supportsNeedleEnhance() && currentViewer instanceof EnhanceViewer)
                            ((EnhanceViewer) currentViewer).setPaused(false);
                    }

                    bmMode = false;
                }

                // The controller's isLive picks the live label, and a change in its state is
                // treated as a display mode change that refreshes the buttons and empties the
                // history so it restarts with the new mode's frames.
                Device c = ProbeManager.getInstance((Context) null).getController();
                if (c != null)
                {
                    if (c.isLive())
                        currentViewer.setLiveLabel(1);
                    else
                        currentViewer.setLiveLabel(0);

                    int newDisplayMode = c.getState();
                    if (newDisplayMode != displayMode)
                    {
                        displayMode = newDisplayMode;
                        MainActivity.this.updateButtons();
                        viewStates.clear();
                    }
                }

                // The tablet flag and the counter are refreshed on every accepted frame, after any
                // clearing above.
                currentViewer.setTablet(isTablet(MainActivity.this));
                currentViewer.setCounter(viewIndex + 1, viewStates.size());



            }
        }

        @Override
        public void onStateChanged(boolean connected)
        {
            // connected true means the probe connected. On disconnect, imaging stops and the exam list
            // and spinner are emptied and hidden.
            if (connected)
            {
                Log.d("TTT", "PROBE CONNECTED.");
                probeConnected = true;
                updateButtons();
            }
            else
            {
                Log.d("TTT", "PROBE DISCONNECTED.");
                probeConnected = false;
                imaging = false;

                // examList stays null until an exam with gain adjust has been reported, hence the
                // check before clearing it.
                if (examList != null)
                    examList.clear();
                examNames.clear();
                examAdapter.notifyDataSetChanged();
                examSpinner.setEnabled(false);
                examSpinner.setVisibility(View.INVISIBLE);
                updateButtons();
            }

        }

        @Override
        public void onModeChanged(boolean liveStream)
        {
            // Ignored during video export. Going live keeps the screen on and stops any pending
            // countdown; freezing starts the TIMEOUT countdown, 15*60 = 900 seconds, after which
            // the keep-screen-on flag is dropped.
            if (!savingVideo)
            {
                if (liveStream)
                {
                    setKeepScreen(true);
                    setScreenTimeout(false);
                }
                else
                    setScreenTimeout(true);

                imaging = liveStream;
                if (BaseViewer.getCurrentViewer() != null)
                {
                    if (imaging)
                    {
                        BaseViewer.getCurrentViewer().setLiveLabel(1);
                        // Going live empties the history, so replay and export afterwards cover
                        // only frames received from this point on.
                        viewStates.clear();
                        // The frame cache is cleared only when the last frames before going live
                        // were B/M ones.
                        if(bmMode){
                            FrameCache.getInstance().clear();
                        }
                    }
                    else
                    {
                        BaseViewer.getCurrentViewer().setLiveLabel(0);
                    }
                }

                updateButtons();
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {

    }

    /**
     * When a permission is denied with never-ask-again, EasyPermissions shows a dialog that can
     * open the app settings, labelled with the setting and cancel strings.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        EasyPermissions.checkDeniedPermissionsNeverAskAgain(this, "前往设置界面开启权限", R.string.setting, R.string.cancel, null, perms);
    }

    /**
     * Passes the result on to EasyPermissions, which calls the granted or denied callback and
     * reruns the annotated method on a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The TimerTask runs on the timer's own thread, so it only posts 10002 and leaves
     * updateButtons to messageHandler on the main thread; the first post is immediate and then one
     * follows every 1000 ms until onDestroy cancels the timer.
     */
    void startUpdateTimer()
    {
        updateTimer = new Timer();

        TimerTask task = new TimerTask()
        {
            public void run()
            {
                Message message = new Message();
                message.what = 10002;
                messageHandler.sendMessage(message);
            }
        };

        updateTimer.schedule(task, 0, 1000);
    }

    Timer updateTimer;

    protected void setKeepScreen(boolean keep)
    {
        if (keep)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    }

    // seconds to wait before the screen is allowed to turn off again
    protected static final int TIMEOUT = 15 * 60;

    /**
     * Sleeps in one-second steps for up to TIMEOUT seconds and checks running before each step, so
     * stopThread ends the wait within about a second; only a wait that runs to the end posts
     * 10006, which clears the keep-screen-on flag.
     */
    protected class ScreenTimeoutThread extends Thread
    {
        boolean running = true;

        public void stopThread()
        {
            running = false;
        }

        @Override
        public void run()
        {
            for (int i = 0; running && i < TIMEOUT; i++)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // A thread stopped before the end posts nothing, so a replaced countdown does not turn
            // the screen flag off.
            if(running){
                Message m = new Message();
                m.what = 10006;
                messageHandler.sendMessage(m);
            }
        }
    }

    protected ScreenTimeoutThread timeoutThread = null;

    /**
     * true restarts the countdown, stopping any previous thread first so only the newest one
     * posts; false stops the running thread and drops the reference.
     */
    protected void setScreenTimeout(boolean set)
    {
        if (set)
        {
            if (timeoutThread != null)
                timeoutThread.stopThread();

            timeoutThread = new ScreenTimeoutThread();
            timeoutThread.start();

        }
        else
        {
            if (timeoutThread != null)
            {
                timeoutThread.stopThread();
                timeoutThread = null;
            }
        }

    }


    /**
     * The blocks here run in sequence, and later ones override earlier ones. The colour-mode block
     * can disable biopsy after the bmMode check enabled it, and the playing and savingVideo
     * blocks disable buttons whatever was set before. An alpha of 0.5 marks a disabled button, and
     * 1 marks an enabled one.
     */
    void updateButtons()
    {
        if (probeConnected)
        {
            freezeButton.setAlpha(1f);
            freezeButton.setEnabled(true);
        }
        else
        {
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
        }

        // While imaging, the gain buttons are on, the B, B/M, biopsy and image-setting buttons
        // follow the probe's capabilities and the current mode, and the review buttons are all
        // dimmed.
        if (imaging)
        {
            gainAddButton.setAlpha(1f);
            gainAddButton.setEnabled(true);
            gainMinusButton.setAlpha(1f);
            gainMinusButton.setEnabled(true);

            // With beam capability, B stays enabled because it opens the mode popup, and B/M is
            // enabled unless already in B/M; without it, the two act as a toggle where only the
            // one not in use is enabled.
            if (beamCapable)
            {
                bModeButton.setAlpha(1f);
                bModeButton.setEnabled(true);

                if (bmMode)
                {
                    bmModeButton.setAlpha(0.5f);
                    bmModeButton.setEnabled(false);
                }
                else
                {
                    bmModeButton.setAlpha(1f);
                    bmModeButton.setEnabled(true);
                }
            }
            else
            {
                if (bmMode)
                {
                    bModeButton.setAlpha(1f);
                    bModeButton.setEnabled(true);
                    bmModeButton.setAlpha(0.5f);
                    bmModeButton.setEnabled(false);
                }
                else
                {
                    bModeButton.setAlpha(0.5f);
                    bModeButton.setEnabled(false);
                    bmModeButton.setAlpha(1f);
                    bmModeButton.setEnabled(true);
                }
            }

            if (bmMode)
            {
                biopsyButton.setAlpha(0.5f);
                biopsyButton.setEnabled(false);
            }
            else
            {
                biopsyButton.setAlpha(1f);
                biopsyButton.setEnabled(true);
            }

            // Focus and harmonic are dimmed again in PW or colour mode while dynamic range and
            // enhance stay enabled; without gain adjust these four buttons keep whatever state an
            // earlier call left them in.
            if (gainAdjustable)
            {
                focusButton.setAlpha(1f);
                focusButton.setEnabled(true);
                dynamicRangeButton.setAlpha(1f);
                dynamicRangeButton.setEnabled(true);
                harmonicButton.setAlpha(1f);
                harmonicButton.setEnabled(true);
                imageEnhanceButton.setAlpha(1f);
                imageEnhanceButton.setEnabled(true);

                if (pwMode || colorMode)
                {
                    harmonicButton.setAlpha(0.5f);
                    harmonicButton.setEnabled(false);
                    focusButton.setAlpha(0.5f);
                    focusButton.setEnabled(false);
                }
            }

            playButton.setAlpha(0.5f);
            playButton.setEnabled(false);
            measureButton.setAlpha(0.5f);
            measureButton.setEnabled(false);
            annotateButton.setAlpha(0.5f);
            annotateButton.setEnabled(false);
            clearButton.setAlpha(0.5f);
            clearButton.setEnabled(false);
            saveImageButton.setAlpha(0.5f);
            saveImageButton.setEnabled(false);
            saveVideoButton.setAlpha(0.5f);
            saveVideoButton.setEnabled(false);
            presetButton.setAlpha(0.5f);
            presetButton.setEnabled(false);

            if (popEnabled)
                popLayout.setEnabled(true);
            else
                popLayout.setEnabled(false);

        }
        else
        {
            // Frozen: the live controls are dimmed, and play and the save buttons depend on
            // whether any history is left to review.
            gainAddButton.setAlpha(0.5f);
            gainAddButton.setEnabled(false);
            gainMinusButton.setAlpha(0.5f);
            gainMinusButton.setEnabled(false);
            bModeButton.setAlpha(0.5f);
            bModeButton.setEnabled(false);
            bmModeButton.setAlpha(0.5f);
            bmModeButton.setEnabled(false);
            biopsyButton.setAlpha(0.5f);
            biopsyButton.setEnabled(false);
            focusButton.setAlpha(0.5f);
            focusButton.setEnabled(false);
            dynamicRangeButton.setAlpha(0.5f);
            dynamicRangeButton.setEnabled(false);
            harmonicButton.setAlpha(0.5f);
            harmonicButton.setEnabled(false);
            imageEnhanceButton.setAlpha(0.5f);
            imageEnhanceButton.setEnabled(false);

            if (viewStates.size() > 0)
            {
                playButton.setAlpha(1f);
                playButton.setEnabled(true);

                // Measure, annotate and clear are enabled only when the latest frames were neither
                // B/M, colour nor PW, that is when the general or enhance viewer holds the
                // history.
                if (bmMode || colorMode || pwMode)
                {
                    measureButton.setAlpha(0.5f);
                    measureButton.setEnabled(false);
                    annotateButton.setAlpha(0.5f);
                    annotateButton.setEnabled(false);
                    clearButton.setAlpha(0.5f);
                    clearButton.setEnabled(false);
                }
                else
                {
                    measureButton.setAlpha(1f);
                    measureButton.setEnabled(true);
                    annotateButton.setAlpha(1f);
                    annotateButton.setEnabled(true);
                    clearButton.setAlpha(1f);
                    clearButton.setEnabled(true);
                }
                saveImageButton.setAlpha(1f);
                saveImageButton.setEnabled(true);
                saveVideoButton.setAlpha(1f);
                saveVideoButton.setEnabled(true);

            }
            else
            {
                playButton.setAlpha(0.5f);
                playButton.setEnabled(false);

                measureButton.setAlpha(0.5f);
                measureButton.setEnabled(false);
                annotateButton.setAlpha(0.5f);
                annotateButton.setEnabled(false);
                clearButton.setAlpha(0.5f);
                clearButton.setEnabled(false);
                saveImageButton.setAlpha(0.5f);
                saveImageButton.setEnabled(false);
                saveVideoButton.setAlpha(0.5f);
                saveVideoButton.setEnabled(false);
                presetButton.setAlpha(0.5f);
                presetButton.setEnabled(false);
            }

            // Preset ends up enabled whenever imaging is off, whatever the history branch above
            // set it to.
            presetButton.setAlpha(1f);
            presetButton.setEnabled(true);

            popLayout.setEnabled(false);

        }

        // The colour, PDI and PW controls appear only while imaging in display mode 5, 6 or 7, and
        // biopsy is dimmed in those modes.
        if (imaging && (displayMode == 5 || displayMode == 6 || displayMode == 7))
        {
            biopsyButton.setAlpha(0.5f);
            biopsyButton.setEnabled(false);

            modeSelButton.setVisibility(View.VISIBLE);
            steerButton.setVisibility(View.VISIBLE);

            if (steerable)
            {
                steerButton.setAlpha(1);
                steerButton.setEnabled(true);
            }
            else
            {
                steerButton.setVisibility(View.INVISIBLE);
            }

            colorGainIncButton.setVisibility(View.VISIBLE);
            colorGainDecButton.setVisibility(View.VISIBLE);

            // Mode 7 shows the volume and angle buttons in place of move/size; modes 5 and 6 show
            // move/size only.
            if (displayMode == 7)
            {
                volumeButton.setVisibility(View.VISIBLE);
                moveSizeButton.setVisibility(View.INVISIBLE);
                angleButton.setVisibility(View.VISIBLE);
            }
            else
            {
                volumeButton.setVisibility(View.INVISIBLE);
                moveSizeButton.setVisibility(View.VISIBLE);
                angleButton.setVisibility(View.INVISIBLE);
            }

            switch (displayMode)
            {
                case 5:
                    modeSelButton.setText("COLOR");
                    break;
                case 6:
                    modeSelButton.setText("PDI");
                    break;
                case 7:
                    modeSelButton.setText("PW");
                    break;
            }

            // The move/size label follows ColorViewer's expanded state, using the same pairing
            // that onClick applies when the button toggles it.
            if (ColorViewer.getColorInstance().isExpanded())
            {
                moveSizeButton.setText(getString(R.string.size_button));
            }
            else
            {
                moveSizeButton.setText(getString(R.string.move_button));
            }
        }
        else
        {
            modeSelButton.setVisibility(View.INVISIBLE);
            steerButton.setVisibility(View.INVISIBLE);
            colorGainIncButton.setVisibility(View.INVISIBLE);
            colorGainDecButton.setVisibility(View.INVISIBLE);
            volumeButton.setVisibility(View.INVISIBLE);
            moveSizeButton.setVisibility(View.INVISIBLE);
            angleButton.setVisibility(View.INVISIBLE);
        }

        // The patient button is usable only while imaging is off, and the playing and savingVideo
        // blocks below can dim it again.
        if (imaging)
        {
            patientButton.setAlpha(0.5f);
            patientButton.setEnabled(false);
        }
        else
        {
            patientButton.setAlpha(1f);
            patientButton.setEnabled(true);
        }

        if (playing)
        {

            patientButton.setAlpha(0.5f);
            patientButton.setEnabled(false);

            measureButton.setAlpha(0.5f);
            measureButton.setEnabled(false);
            annotateButton.setAlpha(0.5f);
            annotateButton.setEnabled(false);
            clearButton.setAlpha(0.5f);
            clearButton.setEnabled(false);
            saveImageButton.setAlpha(0.5f);
            saveImageButton.setEnabled(false);
            saveVideoButton.setAlpha(0.5f);
            saveVideoButton.setEnabled(false);
            presetButton.setAlpha(0.5f);
            presetButton.setEnabled(false);
        }

        if (savingVideo)
        {

            patientButton.setAlpha(0.5f);
            patientButton.setEnabled(false);
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
            playButton.setAlpha(0.5f);
            playButton.setEnabled(false);

            measureButton.setAlpha(0.5f);
            measureButton.setEnabled(false);
            annotateButton.setAlpha(0.5f);
            annotateButton.setEnabled(false);
            clearButton.setAlpha(0.5f);
            clearButton.setEnabled(false);
            saveImageButton.setAlpha(0.5f);
            saveImageButton.setEnabled(false);
            saveVideoButton.setAlpha(0.5f);
            saveVideoButton.setEnabled(false);
            presetButton.setAlpha(0.5f);
            presetButton.setEnabled(false);
        }

    }

    View measurePopupView;
    PopupWindow measurePopupWindow;

    /**
     * Dispatches every click by view id, both for the main buttons bound in initViews and for the
     * entries inside the measure, biopsy and mode popups, which also register this activity as
     * their listener.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button_wifi:
                // Opens the system Wi-Fi settings screen.
                Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(i);
                break;
            // Stops any replay, refreshes the buttons and then asks the controller to toggle freeze.
            case R.id.button_frezz:
                if (playing)
                {
                    playing = false;
                    playTimer.cancel();
                    messageHandler.removeMessages(10003);
                }
                updateButtons();

                probeManager.getController().toggleFreeze();
                break;
            case R.id.button_play:

                // A second press stops replay. Otherwise replay restarts from 0 when already on
                // the last state, then the timer posts the current index as 10003 every 125 ms
                // after a 200 ms delay and advances until the last state, where it cancels itself:
                // with 8 states from 0 it posts 0 to 7, the last at 200+7*125 = 1075 ms.
                if(playing)
                {
                    playing = false;
                    playTimer.cancel();
                    messageHandler.removeMessages(10003);
                    updateButtons();
                }else
                {
                    if (viewIndex >= viewStates.size() - 1)
                        viewIndex = 0;
                    playing = true;
                    TimerTask playTask = new TimerTask()
                    {
                        public void run()
                        {
                            Message m = new Message();
                            m.what = 10003;
                            // The index is boxed here on the timer thread; the handler shows it
                            // later and first checks it against the history size at that moment.
                            m.obj = viewIndex;
                            messageHandler.sendMessage(m);

                            if(viewIndex >= viewStates.size() -1)
                            {
                                playTimer.cancel();
                                playing = false;
                            }else{
                                viewIndex++;
                            }

                        }
                    };

                    playTimer = new Timer();
                    playTimer.schedule(playTask, 200, 125);
                }
                break;
            case R.id.button_steer:
            {
                FrameProcessor p = (FrameProcessor) ProbeManager.getInstance((Context) null).getController();
                if (p != null)
                {
                    // In PW mode (7) steering cycles 0, -7, 7, 0. The point built from the start
                    // depth and the window plus half the scale goes through the PW layout's rotate
                    // with the current steer and shift with the new steer, and the new start depth
                    // and focus range are written back.
                    if (displayMode == 7)
                    {
                        int currentSteer = p.getBdSteerIndex();
                        int steer = 0;
                        switch (currentSteer)
                        {
                            case 0:
                                steer = -7;
                                break;
                            case -7:
                                steer = 7;
                                break;
                            default:
                                steer = 0;
                                break;
                        }

                        int start = p.getBdStartDepth();
                        int window = p.getBdWindow();
                        int scale = p.getBdScale();

                        DscorLayout.Point p1 = new DscorLayout.Point(start, window + scale / 2);
                        DscorLayout bdScor = DscorLayout.getInstance("PW_VIEW_DSCOR");
                        DscorLayout.Point p2 = bdScor.rotate(p1, currentSteer);
                        DscorLayout.Point p3 = bdScor.shift(p2, steer);

                        // Adding 0.5 before the int cast rounds positive values to the nearest
                        // integer: 12.6 becomes 13 and 12.4 becomes 12.
                        int newStart = (int) (p3.x + 0.5);
                        // newEnd takes back the half scale added when the point was built, rounded
                        // the same way.
                        int newEnd = (int) (p3.y - (scale / 2.0) + 0.5);
                        int newFocus = p.getBdBandwidth();

                        p.setBdSteer(steer);
                        p.setStartDepth(newStart);
                        p.setFocusRange(newEnd, newFocus);
                    }
                    else
                    {
                        int currentSteer = p.getSteer();
                        int start = p.getRangeStart();
                        int end = p.getRangeEnd();
                        int lStart = p.getWindowStart();
                        int lScale = p.getWindowLength();

                        // Same 0 → -7 → 7 → 0 cycle as the PW branch, driven by getSteer here.
                        int steer = 0;
                        switch (currentSteer)
                        {
                            case 0:
                                steer = -7;
                                break;
                            case -7:
                                steer = 7;
                                break;
                            default:
                                steer = 0;
                                break;
                        }

                        DscorLayout scor = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
                        // The point is the centre of the range and of the window: start 100, end
                        // 140, window start 20 with length 10 gives (120, 25).
                        DscorLayout.Point p1 = new DscorLayout.Point((start + end) / 2.0f, lStart + (lScale / 2.0f));
                        DscorLayout.Point p2 = scor.rotate(p1, currentSteer);
                        DscorLayout.Point p3 = scor.shift(p2, steer);

                        // The new range keeps its width around the moved centre: a width of 40
                        // around x 130 gives 110 to 150, and the window keeps its length the same
                        // way.
                        int newStart = (int) (p3.x - ((end - start) / 2.0) + 0.5);
                        int newEnd = (int) (p3.x + ((end - start) / 2.0) + 0.5);
                        int newWindow = (int) (p3.y - (lScale / 2.0) + 0.5);

                        p.setSteer(steer);
                        p.setRange(newStart, newEnd);
                        p.setWindow(newWindow, lScale);
                    }

                }

                // Steering and the other setting buttons reveal the viewer's information overlay
                // when it is hidden, passing false as the second argument where setShowInformation
                // passes true.
                if (!currentViewer.showPatientInfo)
                    currentViewer.setInfoVisible(true, false);

                break;
            }
            case R.id.button_measure:

                // A fresh popup is built on every press, sized from the measure button's size: two
                // buttons wide on tablets, three on phones, six buttons tall on both.
                measurePopupView = getLayoutInflater().inflate(R.layout.measure_popupwindow, null, false);
                if (isTablet(MainActivity.this))
                {
                    measurePopupWindow = new PopupWindow(measurePopupView, measureButton.getWidth() * 2, measureButton.getHeight() * 6, true);
                    measurePopupWindow.showAtLocation(measureButton, Gravity.BOTTOM, -measureButton.getWidth() * 2 - 4, measureButton.getHeight());
                }
                else
                {
                    measurePopupWindow = new PopupWindow(measurePopupView, measureButton.getWidth() * 3, measureButton.getHeight() * 6, true);
                    measurePopupWindow.showAtLocation(measureButton, Gravity.BOTTOM, (int) (measureButton.getWidth() * 0.5f), measureButton.getHeight() * 3 + 6);
                }
                measurePopupView.setOnTouchListener(new View.OnTouchListener()
                {
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        // Touching the popup's own view dismisses it; returning false leaves the
                        // event unconsumed.
                        if (measurePopupWindow != null && measurePopupWindow.isShowing())
                        {
                            measurePopupWindow.dismiss();
                            measurePopupWindow = null;
                        }

                        return false;
                    }
                });
                ((TextView) measurePopupView.findViewById(R.id.measure_length)).setOnClickListener(this);
                ((TextView) measurePopupView.findViewById(R.id.measure_area)).setOnClickListener(this);
                ((TextView) measurePopupView.findViewById(R.id.measure_ga_crl)).setOnClickListener(this);
                ((TextView) measurePopupView.findViewById(R.id.measure_ga_bpd)).setOnClickListener(this);
                ((TextView) measurePopupView.findViewById(R.id.measure_ga_gs)).setOnClickListener(this);
                ((TextView) measurePopupView.findViewById(R.id.measure_ga_fl)).setOnClickListener(this);
                ((TextView) measurePopupView.findViewById(R.id.measure_ga_hc)).setOnClickListener(this);
                ((TextView) measurePopupView.findViewById(R.id.measure_ga_ac)).setOnClickListener(this);
                ((TextView) measurePopupView.findViewById(R.id.measure_trace)).setOnClickListener(this);
                ((TextView) measurePopupView.findViewById(R.id.measure_angle)).setOnClickListener(this);
                break;
            case R.id.button_annote:
                // A text annotation is started only when the viewer accepts overlays; otherwise
                // the press does nothing.
                if (currentViewer.isOverlayEnabled())
                {
                    TextAnnotation txt = new TextAnnotation();
                    ((GeneralView) currentViewer).startMarkCreate(txt);
                }
                break;
            case R.id.button_clear:
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).clearMarks();
                }
                break;
            case R.id.button_save_image:
            {
                // First saves the captured image as a JPEG through saveImage, which asks for
                // storage permission when it is missing, and then writes a DICOM file with the
                // same capture, the patient report and the data of the state at viewIndex.
                saveImage();
                DicomWriter dicomWriter = new DicomWriter();
                File mediaPath = new File(Environment.getExternalStorageDirectory(), "WirelessUSG");
                if (!mediaPath.exists())
                    mediaPath.mkdir();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HHmmss");
                // DICOM files take the same date and time name as the JPEGs, with the patient name
                // added when set, but end in .dcm.
                String fileName = patientName != null ? sdf.format(System.currentTimeMillis()) + "_" + patientName + ".dcm" : sdf.format(System.currentTimeMillis()) + ".dcm";
                File dicomFile = new File(mediaPath, fileName);
                // This uses the state shown, which the swipes and playback step through. The
                // button is enabled only while the history is not empty.
                boolean written = dicomWriter.write(dicomFile,captureView(imageArea),patient,viewStates.get(viewIndex).data);
                if (written){
                    // Only a written file is announced to the media scanner; either way a centred
                    // toast reports success or failure.
                    Uri localUri = Uri.fromFile(dicomFile);
                    Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
                    sendBroadcast(localIntent);

                    Toast toast = Toast.makeText(this, getString(R.string.success_complete), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else{
                    Toast toast = Toast.makeText(this, getString(R.string.defeated_complete), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
                break;
            }
            case R.id.button_save_video:
                saveVideo();
                break;
            case R.id.button_preset:
            {
                Device ctrl = probeManager.getController();
                if (ctrl != null)
                {
                    // Opens settings with the current channel as "channel". The result comes
                    // back to onActivityResult under 10001.
                    Examination exam = ctrl.config;
                    Intent setting = new Intent(this, SettingActivity.class);
                    setting.putExtra("channel", ctrl.config.channel);
                    setting.putExtra("is5g", exam.supports5GHz());
                    setting.putExtra("information", currentViewer.showPatientInfo);
                    startActivityForResult(setting, 10001);
                }
                break;
            }
            // Gain add calls the controller's gainUp, and gain minus calls gainDown.
            case R.id.button_gain_add:
                // The info overlay is revealed after each gain step when it is hidden.
                probeManager.getController().gainUp();
                if (!currentViewer.showPatientInfo)
                    currentViewer.setInfoVisible(true, false);
                break;
            case R.id.button_gain_minus:
                probeManager.getController().gainDown();
                if (!currentViewer.showPatientInfo)
                    currentViewer.setInfoVisible(true, false);
                break;
            case R.id.button_focuspos:
            {
                ImagingSettings settings = (ImagingSettings) ProbeManager.getInstance((Context) null).getController();
                // Focus position cycles 0, 1, 2, 3 and back: 3+1 = 4 is above 3 and wraps to 0.
                int focusPos = settings.getFocusPos() + 1;
                focusPos = focusPos > 3 ? 0 : focusPos;

                settings.setFocusPos(focusPos);

                if (!currentViewer.showPatientInfo)
                    currentViewer.setInfoVisible(true, false);

                break;
            }
            case R.id.button_dynamicrange:
            {
                ImagingSettings settings = (ImagingSettings) ProbeManager.getInstance((Context) null).getController();
                if (settings != null)
                {
                    // Dynamic range steps by 10 and wraps above 110 back to 40: 100 gives 110 and
                    // 110 gives 40.
                    int dr = settings.getDr() + 10;
                    dr = dr > 110 ? 40 : dr;
                    settings.setDr(dr);
                }
                if (!currentViewer.showPatientInfo)
                    currentViewer.setInfoVisible(true, false);
                break;
            }
            case R.id.button_harmonic:
            {
                ImagingSettings settings = (ImagingSettings) ProbeManager.getInstance((Context) null).getController();
                if (settings != null)
                {
                    // Harmonic flips to the opposite of the controller's current setting.
                    if (settings.isHarmonic())
                        settings.setHarmonic(false);
                    else
                        settings.setHarmonic(true);
                }
                if (!currentViewer.showPatientInfo)
                    currentViewer.setInfoVisible(true, false);
                break;
            }
            case R.id.button_imageenhance:
            {
                ImagingSettings settings = (ImagingSettings) ProbeManager.getInstance((Context) null).getController();
                if (settings != null)
                {
                    // The enhance level cycles 0 to 4: 4+1 = 5 is above 4 and wraps to 0.
                    int level = settings.getEnhLevel() + 1;
                    level = level > 4 ? 0 : level;
                    settings.setEnhLevel(level);
                }
                if (!currentViewer.showPatientInfo)
                    currentViewer.setInfoVisible(true, false);
                break;
            }
            case R.id.button_b_mode:
                // Beam-capable probes get the mode popup with B, colour, PDI and PW; others are
                // set straight to state 0.
                if (beamCapable)
                {
                    createPopupWindow(view);
                }
                else
                {
                    Device c = ProbeManager.getInstance((Context) null).getController();
                    if (c != null)
                    {
                        c.setState(0);
                    }
                }
                break;
            case R.id.button_mode_sel:
                createPopupWindow(view);

                break;
            case R.id.button_bm_mode:
            {
                Device c = ProbeManager.getInstance((Context) null).getController();
                if (c != null)
                {
                    // State 1 is requested only when not already active, and the frame cache is
                    // cleared first.
                    if (c.getState() != 1)
                    {
                        FrameCache.getInstance().clear();
                        c.setState(1);
                    }
                }

                break;
            }
            case R.id.button_patient:
                // The report page, opened from the patient screen, embeds the image shown now.
                rawImage = captureView(imageArea);
                Intent pa = new Intent(this, PatientActivity.class);
                pa.putExtra("Patient", patient);
                startActivityForResult(pa, 10004);
                break;
            case R.id.pop_layout:
            {
                // A fresh TGC popup is built on every tap, 15% of the screen width on tablets and
                // 30% on phones, 83% of its height, pinned to the right edge.
                popupView = getLayoutInflater().inflate(R.layout.popupwindow_view, null, false);
                if (isTablet(MainActivity.this))
                    popWindow = new PopupWindow(popupView, (int) ((screenWidth) * 0.15f), (int) (screenHeight * 0.83f), true);
                else
                    popWindow = new PopupWindow(popupView, (int) ((screenWidth) * 0.3f), (int) (screenHeight * 0.83f), true);

                popWindow.showAtLocation(view, Gravity.RIGHT, 0, (int) (-0.01f * screenHeight));
                popupView.setOnTouchListener(new View.OnTouchListener()
                {
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        // Only a touch-down outside the popup's width and height dismisses it;
                        // touches inside pass through unconsumed.
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            float x = event.getX();
                            float y = event.getY();
                            if (x < 0 || y < 0 || x > popWindow.getWidth() || y > popWindow.getHeight())
                            {
                                if (popWindow != null && popWindow.isShowing())
                                {
                                    popWindow.dismiss();
                                    popWindow = null;
                                }
                            }
                        }
                        return false;
                    }
                });
                // Each of the eight bars spans 0 to 255. The listener is attached before the bars
                // are filled from the probe levels, so filling them also reaches onProgressChanged
                // and sends setTgcGain for every band whose value moves off 0.
                SeekBar seek1 = (SeekBar) popupView.findViewById(R.id.pop_seek1);
                seek1.setMax(255);
                seek1.setOnSeekBarChangeListener(this);
                SeekBar seek2 = (SeekBar) popupView.findViewById(R.id.pop_seek2);
                seek2.setMax(255);
                seek2.setOnSeekBarChangeListener(this);
                SeekBar seek3 = (SeekBar) popupView.findViewById(R.id.pop_seek3);
                seek3.setMax(255);
                seek3.setOnSeekBarChangeListener(this);
                SeekBar seek4 = (SeekBar) popupView.findViewById(R.id.pop_seek4);
                seek4.setMax(255);
                seek4.setOnSeekBarChangeListener(this);
                SeekBar seek5 = (SeekBar) popupView.findViewById(R.id.pop_seek5);
                seek5.setMax(255);
                seek5.setOnSeekBarChangeListener(this);
                SeekBar seek6 = (SeekBar) popupView.findViewById(R.id.pop_seek6);
                seek6.setMax(255);
                seek6.setOnSeekBarChangeListener(this);
                SeekBar seek7 = (SeekBar) popupView.findViewById(R.id.pop_seek7);
                seek7.setMax(255);
                seek7.setOnSeekBarChangeListener(this);
                SeekBar seek8 = (SeekBar) popupView.findViewById(R.id.pop_seek8);
                seek8.setMax(255);
                seek8.setOnSeekBarChangeListener(this);

                Examination exam = ProbeManager.getInstance((Context) null).getExamination();
                // The bars are filled from the exam's TGC levels only for gain-adjust exams;
                // otherwise they keep the progress they were inflated with.
                if (exam != null && exam.hasGainAdjust())
                {
                    BaseProbeSettings sett = (BaseProbeSettings) exam;

                    seek1.setProgress(sett.getTgcGain(0));
                    seek2.setProgress(sett.getTgcGain(1));
                    seek3.setProgress(sett.getTgcGain(2));
                    seek4.setProgress(sett.getTgcGain(3));
                    seek5.setProgress(sett.getTgcGain(4));
                    seek6.setProgress(sett.getTgcGain(5));
                    seek7.setProgress(sett.getTgcGain(6));
                    seek8.setProgress(sett.getTgcGain(7));
                }

                Button reset = (Button) popupView.findViewById(R.id.pop_button_reset);
                reset.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // Reset moves every bar to 127, the middle of 0 to 255, and each change
                        // reaches the probe through onProgressChanged.
                        seek1.setProgress(127);
                        seek2.setProgress(127);
                        seek3.setProgress(127);
                        seek4.setProgress(127);
                        seek5.setProgress(127);
                        seek6.setProgress(127);
                        seek7.setProgress(127);
                        seek8.setProgress(127);
                    }
                });

                break;
            }
            case R.id.button_b:
            {
                // The mode popup entries set the controller state, 0 for B, 5 for colour, 6 for
                // PDI and 7 for PW, then close the popup; onDataReceived picks up the new state
                // from the next frame.
                FrameProcessor settings = (FrameProcessor) ProbeManager.getInstance((Context) null).getController();
                if (settings != null)
                {
                    settings.setState(0);
                }

                bPopupWindow.dismiss();
                bPopupWindow = null;
                break;
            }
            case R.id.button_color:
            {
                FrameProcessor settings = (FrameProcessor) ProbeManager.getInstance((Context) null).getController();
                if (settings != null)
                {
                    settings.setState(5);
                }
                bPopupWindow.dismiss();
                bPopupWindow = null;
                break;
            }
            case R.id.button_pdi:
            {
                FrameProcessor settings = (FrameProcessor) ProbeManager.getInstance((Context) null).getController();
                if (settings != null)
                {
                    settings.setState(6);
                }
                bPopupWindow.dismiss();
                bPopupWindow = null;
                break;
            }
            case R.id.button_pw:
            {
                FrameProcessor settings = (FrameProcessor) ProbeManager.getInstance((Context) null).getController();
                if (settings != null)
                {
                    settings.setState(7);
                }
                bPopupWindow.dismiss();
                bPopupWindow = null;
                break;
            }
            case R.id.button_volume:
            {
                FrameProcessor settings = (FrameProcessor) ProbeManager.getInstance((Context) null).getController();
                // Only in state 7 does the bandwidth cycle 64, 128, 255 and back to 64; any other
                // current value goes to 64, and the window is sent again unchanged with it.
                if (settings != null && settings.getState() == 7)
                {
                    int bandwidth = settings.getBdBandwidth();
                    bandwidth = bandwidth == 64 ? 128 : (bandwidth == 128 ? 255 : 64);
                    settings.setFocusRange(settings.getBdWindow(), bandwidth);
                }

                if (!currentViewer.showPatientInfo)
                    currentViewer.setInfoVisible(true, false);

                break;
            }
            case R.id.button_angle:
            {
                FrameProcessor settings = (FrameProcessor) ProbeManager.getInstance((Context) null).getController();
                if (settings != null)
                {
                    // The angle snaps to a multiple of 5 by truncating division, steps by 5 and
                    // wraps from 90 to -85: 62 gives 65, 85 gives 90 and so -85, and -83 gives
                    // -80+5 = -75.
                    int angle = settings.getBdAngle() / 5 * 5 + 5;
                    angle = angle >= 90 ? -85 : angle;
                    settings.setBdAngle(angle);
                }
                if (!currentViewer.showPatientInfo)
                    currentViewer.setInfoVisible(true, false);
                break;
            }
            case R.id.button_move_size:
                // Move/size toggles ColorViewer's expanded state only in colour or PDI mode and
                // relabels the button to match.
                if (displayMode == 5 || displayMode == 6)
                {
                    ColorViewer viewer = ColorViewer.getColorInstance();
                    if (viewer.isExpanded())
                    {
                        viewer.setExpanded(false);
                        moveSizeButton.setText(getString(R.string.move_button));
                    }
                    else
                    {
                        viewer.setExpanded(true);
                        moveSizeButton.setText(getString(R.string.size_button));
                    }

                }
                break;
            case R.id.button_color_gaininc:
            {
                FrameProcessor settings = (FrameProcessor) ProbeManager.getInstance((Context) null).getController();
                if (settings != null)
                {
                    // Mode 7 steps the PW gain and other modes step the filter value, up by 4 with
                    // a ceiling of 200: 198 becomes 200.
                    if (displayMode == 7)
                    {
                        int count = settings.getPwGain();
                        count = (count + 4) > 200 ? 200 : (count + 4);
                        settings.setPwGain(count);
                    }
                    else
                    {
                        int count = settings.getFilter();
                        count = (count + 4) > 200 ? 200 : (count + 4);
                        settings.setFilter(count);
                    }
                }

                if (!currentViewer.showPatientInfo)
                    currentViewer.setInfoVisible(true, false);

                break;
            }
            case R.id.button_color_gaindec:
            {
                FrameProcessor settings = (FrameProcessor) ProbeManager.getInstance((Context) null).getController();
                if (settings != null)
                {
                    if (displayMode == 7)
                    {
                        int count = settings.getPwGain();
                        // Stepping down takes off 4 with a floor of 32: 34 becomes 32.
                        count = (count - 4) < 32 ? 32 : (count - 4);
                        settings.setPwGain(count);
                    }
                    else
                    {
                        int count = settings.getFilter();
                        count = (count - 4) < 32 ? 32 : (count - 4);
                        settings.setFilter(count);
                    }
                }

                if (!currentViewer.showPatientInfo)
                    currentViewer.setInfoVisible(true, false);

                break;
            }
            case R.id.button_biopsy:
            {
                // A fresh biopsy popup, one and a half buttons wide and three tall, is built on
                // every press and placed above the biopsy button, shifted half a button right on
                // phones.
                biopsyPopupView = getLayoutInflater().inflate(R.layout.biopsy_popwindow, null, false);
                biopsyPopupWindow = new PopupWindow(biopsyPopupView, (int) (biopsyButton.getWidth() * 1.5f), biopsyButton.getHeight() * 3, true);
                if (isTablet(MainActivity.this))
                    biopsyPopupWindow.showAtLocation(biopsyButton, Gravity.BOTTOM, 0, biopsyButton.getHeight());
                else
                    biopsyPopupWindow.showAtLocation(biopsyButton, Gravity.BOTTOM, (int) (biopsyButton.getWidth() * 0.5f), biopsyButton.getHeight());
                biopsyPopupView.setOnTouchListener(new View.OnTouchListener()
                {
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        if (biopsyPopupWindow != null && biopsyPopupWindow.isShowing())
                        {
                            biopsyPopupWindow.dismiss();
                            biopsyPopupWindow = null;
                        }

                        return false;
                    }
                });

                ((TextView) biopsyPopupView.findViewById(R.id.biopsy_inplane)).setOnClickListener(this);
                ((TextView) biopsyPopupView.findViewById(R.id.biopsy_outplane)).setOnClickListener(this);
                TextView v = (TextView) biopsyPopupView.findViewById(R.id.biopsy_enhance);
                v.setOnClickListener(this);
                Examination e = probeManager.getExamination();

                // The enhance entry is usable only for exams with gain adjust and needle enhance,
                // and only while USBiopsyView.biopsyType is 1.
                if (e.hasGainAdjust() && e.supportsNeedleEnhance())
                {
                    if (USBiopsyView.biopsyType != 1)
                    {
                        v.setEnabled(false);
                        v.setAlpha(0.5f);
                    }
                    else
                    {
                        v.setEnabled(true);
                        v.setAlpha(1);
                    }
                }
                else
                {
                    v.setEnabled(false);
                    v.setAlpha(0.5f);
                }

                ((TextView) biopsyPopupView.findViewById(R.id.biopsy_clear)).setOnClickListener(this);
                ((TextView) biopsyPopupView.findViewById(R.id.biopsy_r)).setOnClickListener(this);
                ((TextView) biopsyPopupView.findViewById(R.id.biopsy_l)).setOnClickListener(this);
                break;
            }

            case R.id.biopsy_inplane:
                // The inplane entry sets biopsy mode 1 on an overlay viewer, outplane sets 2 and
                // clear sets 0; each entry then closes the popup.
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).setBiopsyMode(1);
                }

                biopsyPopupWindow.dismiss();
                biopsyPopupWindow = null;
                break;
            case R.id.biopsy_outplane:
            {
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).setBiopsyMode(2);
                }

                // For needle-enhance exams, outplane and clear also unpause the enhance viewer.
                Examination exam = probeManager.getExamination();
                if (exam.hasGainAdjust() && exam.supportsNeedleEnhance())
                    ((EnhanceViewer) currentViewer).setPaused(false);

                biopsyPopupWindow.dismiss();
                biopsyPopupWindow = null;
                break;
            }

            case R.id.biopsy_enhance:
            {
                Examination exam = probeManager.getExamination();
                // For needle-enhance exams the entry flips the enhance viewer's pause state; the
                // popup closes either way.
                if (exam.hasGainAdjust() && exam.supportsNeedleEnhance())
                {
                    EnhanceViewer viewer = (EnhanceViewer) currentViewer;
                    viewer.setPaused(!viewer.paused);
                }


                biopsyPopupWindow.dismiss();
                biopsyPopupWindow = null;
                break;
            }
            case R.id.biopsy_clear:
            {
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).setBiopsyMode(0);
                }

                Examination exam = probeManager.getExamination();
                if (exam.hasGainAdjust() && exam.supportsNeedleEnhance())
                    ((EnhanceViewer) currentViewer).setPaused(false);

                biopsyPopupWindow.dismiss();
                biopsyPopupWindow = null;
                break;
            }
            case R.id.biopsy_r:
                if (currentViewer.isOverlayEnabled())
                {
                    // Toggles the viewer's mirrored field and passes the new value on as the
                    // right-side flag.
                    currentViewer.mirrored = !currentViewer.mirrored;
                    ((GeneralView) currentViewer).setBiopsyRight(currentViewer.mirrored);
                }

                biopsyPopupWindow.dismiss();
                biopsyPopupWindow = null;
                break;
            case R.id.biopsy_l:
                if (currentViewer.isOverlayEnabled())
                {
                    // Flips the shared BaseViewer.flipped flag, which every viewer reads, and not
                    // just a flag on this viewer.
                    BaseViewer.flipped = !BaseViewer.flipped;
                    ((GeneralView) currentViewer).setRevert(BaseViewer.flipped);
                }

                biopsyPopupWindow.dismiss();
                biopsyPopupWindow = null;
                break;
            case R.id.measure_length:
                // Each measurement entry creates its mark, starts placing it only when the viewer
                // accepts overlays, and then closes the measure popup.
                DistanceMeasurement distance = new DistanceMeasurement();
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).startMarkCreate(distance);
                }

                measurePopupWindow.dismiss();
                measurePopupWindow = null;
                break;
            case R.id.measure_angle:
                AngleMeasure measure = new AngleMeasure();
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).startMarkCreate(measure);
                }

                measurePopupWindow.dismiss();
                measurePopupWindow = null;
                break;
            case R.id.measure_area:
                EllipseMeasure ellipse = new EllipseMeasure();
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).startMarkCreate(ellipse);
                }

                measurePopupWindow.dismiss();
                measurePopupWindow = null;
                break;
            case R.id.measure_trace:
                AreaMeasurement area = new AreaMeasurement();
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).startMarkCreate(area);
                }

                measurePopupWindow.dismiss();
                measurePopupWindow = null;
                break;
            case R.id.measure_ga_crl:
                CrlMeasure crl = new CrlMeasure();
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).startMarkCreate(crl);
                }

                measurePopupWindow.dismiss();
                measurePopupWindow = null;
                break;
            case R.id.measure_ga_bpd:
                BpdMeasure bpd = new BpdMeasure();
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).startMarkCreate(bpd);
                }

                measurePopupWindow.dismiss();
                measurePopupWindow = null;
                break;
            case R.id.measure_ga_gs:
                GsMeasure gs = new GsMeasure();
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).startMarkCreate(gs);
                }

                measurePopupWindow.dismiss();
                measurePopupWindow = null;
                break;
            case R.id.measure_ga_fl:
                FlMeasure fl = new FlMeasure();
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).startMarkCreate(fl);
                }

                measurePopupWindow.dismiss();
                measurePopupWindow = null;
                break;
            case R.id.measure_ga_hc:
                FetalAgeOverlay age = new FetalAgeOverlay();
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).startMarkCreate(age);
                }

                measurePopupWindow.dismiss();
                measurePopupWindow = null;
                break;
            case R.id.measure_ga_ac:
                FetalLengthMeasure length = new FetalLengthMeasure();
                if (currentViewer.isOverlayEnabled())
                {
                    ((GeneralView) currentViewer).startMarkCreate(length);
                }

                measurePopupWindow.dismiss();
                measurePopupWindow = null;
                break;
        }
    }

    /**
     * 8193 and 8194 step one state back or forward and do nothing at either end, or once the
     * history is cleared. 10006 ends the screen-on hold, 10002 refreshes the buttons, and 10003
     * shows the index carried in msg.obj while it is still in the history.
     */
    Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs on the main thread, so the timer tasks and the timeout thread post here instead
            // of touching views themselves.
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 8193:
                    if (viewIndex > 0 && viewIndex < viewStates.size())
                    {
                        viewIndex--;
                        showState(viewIndex);
                    }
                    break;
                case 8194:
                    if (viewIndex < viewStates.size() - 1)
                    {
                        viewIndex++;
                        showState(viewIndex);
                    }

                    break;
                case 10006:
                    setKeepScreen(false);
                    break;
                case 10002:
                    updateButtons();
                    break;
                // msg.obj is the Integer boxed by the playback task, and showState expects it
                // within 0 to size-1: one sent before a history clear can lie past the end.
                case 10003:
                    if ((int) msg.obj < viewStates.size())
                        showState((int) msg.obj);
                    break;
            }

        }
    };

    /**
     * Applies the information setting to whichever viewer is current, passing true as the second
     * argument; initViews calls it with the saved preference.
     */
    public void setShowInformation(boolean show)
    {
        Log.d("tttt", "setImageShowInformation: " + show);
        currentViewer.setInfoVisible(show, true);
    }

    View bPopupView, biopsyPopupView;
    PopupWindow bPopupWindow, biopsyPopupWindow;

    /**
     * Builds the B, colour, PDI and PW mode popup placed from bModeButton: on tablets a strip
     * three buttons wide just right of it, on phones a column three buttons tall placed from the
     * bottom. The B button and the mode-select button both open it, and its entries come back to
     * onClick.
     */
    public void createPopupWindow(final View view)
    {
        if (isTablet(MainActivity.this))
        {
            bPopupView = getLayoutInflater().inflate(R.layout.b_popupwindow, null, false);
            bPopupWindow = new PopupWindow(bPopupView, bModeButton.getWidth() * 3, bModeButton.getHeight(), true);
        }
        else
        {
            bPopupView = getLayoutInflater().inflate(R.layout.b_popupwindow_phone, null, false);
            bPopupWindow = new PopupWindow(bPopupView, bModeButton.getWidth(), bModeButton.getHeight() * 3, true);
        }

        int[] location = new int[2];
        bModeButton.getLocationOnScreen(location);

        if (isTablet(MainActivity.this))
        {
            bPopupWindow.showAtLocation(view, Gravity.LEFT | Gravity.TOP, location[0] + bModeButton.getWidth() + 1, location[1]);
        }
        else
        {
            bPopupWindow.showAtLocation(view, Gravity.BOTTOM, -bModeButton.getWidth() * 3 - 3, bmModeButton.getHeight());
        }

        bPopupView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Touching the popup's own view dismisses it and returns false, leaving the event
                // unconsumed.
                if (bPopupWindow != null && bPopupWindow.isShowing())
                {
                    bPopupWindow.dismiss();
                    bPopupWindow = null;
                }

                return false;
            }
        });
        ((Button) bPopupView.findViewById(R.id.button_b)).setOnClickListener(this);
        ((Button) bPopupView.findViewById(R.id.button_color)).setOnClickListener(this);
        ((Button) bPopupView.findViewById(R.id.button_pdi)).setOnClickListener(this);
        ((Button) bPopupView.findViewById(R.id.button_pw)).setOnClickListener(this);

    }


    View popupView;
    PopupWindow popWindow;

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b)
    {
        // Bar n sends its value to TGC band n-1, for programmatic setProgress calls as well as
        // user drags since the fromUser flag is not read; nothing is sent without a controller or
        // without gain adjust.
        switch (seekBar.getId())
        {
            case R.id.pop_seek1:
                // device is declared in the first case and reused by the later ones, since all
                // cases of a switch share one scope.
                Device device = ProbeManager.getInstance(MainActivity.this).getController();
                if (device != null && device.config.hasGainAdjust())
                {
                    ImagingSettings set = (ImagingSettings) device;
                    set.setTgcGain(i, 0);
                }
                break;
            case R.id.pop_seek2:
                device = ProbeManager.getInstance(MainActivity.this).getController();
                if (device != null && device.config.hasGainAdjust())
                {
                    ImagingSettings set = (ImagingSettings) device;
                    set.setTgcGain(i, 1);
                }
                break;
            case R.id.pop_seek3:
                device = ProbeManager.getInstance(MainActivity.this).getController();
                if (device != null && device.config.hasGainAdjust())
                {
                    ImagingSettings set = (ImagingSettings) device;
                    set.setTgcGain(i, 2);
                }
                break;
            case R.id.pop_seek4:
                device = ProbeManager.getInstance(MainActivity.this).getController();
                if (device != null && device.config.hasGainAdjust())
                {
                    ImagingSettings set = (ImagingSettings) device;
                    set.setTgcGain(i, 3);
                }
                break;
            case R.id.pop_seek5:
                device = ProbeManager.getInstance(MainActivity.this).getController();
                if (device != null && device.config.hasGainAdjust())
                {
                    ImagingSettings set = (ImagingSettings) device;
                    set.setTgcGain(i, 4);
                }
                break;
            case R.id.pop_seek6:
                device = ProbeManager.getInstance(MainActivity.this).getController();
                if (device != null && device.config.hasGainAdjust())
                {
                    ImagingSettings set = (ImagingSettings) device;
                    set.setTgcGain(i, 5);
                }
                break;
            case R.id.pop_seek7:
                device = ProbeManager.getInstance(MainActivity.this).getController();
                if (device != null && device.config.hasGainAdjust())
                {
                    ImagingSettings set = (ImagingSettings) device;
                    set.setTgcGain(i, 6);
                }
                break;
            case R.id.pop_seek8:
                device = ProbeManager.getInstance(MainActivity.this).getController();
                if (device != null && device.config.hasGainAdjust())
                {
                    ImagingSettings set = (ImagingSettings) device;
                    set.setTgcGain(i, 7);
                }
                break;

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * EasyPermissions reruns this after a granted request. With permission it waits 100 ms on the
     * calling thread and then captures and saves; the finally block saves even if the sleep is
     * interrupted.
     */
    @AfterPermissionGranted(PERMISSION_SAVE_IMAGE)
    public void saveImage()
    {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {

            }
            finally
            {
                saveImageNow();
            }
        }
        else
        {
            EasyPermissions.requestPermissions(this, getString(R.string.image_save_permission), PERMISSION_SAVE_IMAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    void saveImageNow()
    {
        // Captures the image area as it looks at this moment and writes it through saveBitmap.
        Bitmap bitmap = captureView(imageArea);
        saveBitmap(this, bitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 10001 is the settings result and 10004 the patient result; other codes and cancelled
        // results change nothing.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 10001:
                if(resultCode == RESULT_OK && data != null)
                {
                    // The channel defaults to 1 when the extra is missing. It is compared with the
                    // current channel only to pick the message shown.
                    int channel = data.getIntExtra("channel", 1);
                    Log.d("tttt", "onActivityResult: " + channel);

                    Device probe = probeManager.getController();
                    Examination config = probe.config;

                    Toast toast;

                    if (probeConnected)
                    {
                        if (config.channel == channel)
                            toast = Toast.makeText(this, getString(R.string.channel_using), Toast.LENGTH_LONG);
                        else
                            toast = Toast.makeText(this, getString(R.string.restart_probe), Toast.LENGTH_LONG);
                    }
                    else
                    {
                        toast = Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_LONG);
                    }

                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // The channel is sent only while connected, even when it equals the one in
                    // use.
                    if (probeConnected)
                        probe.setChannel(channel);

                }
                break;

            case 10004:
                if(resultCode == RESULT_OK && data != null)
                {
                    // Replaces the report and fills the patient labels; a sex value of 1 shows
                    // Male and any other value shows Female.
                    patient = (Report) data.getSerializableExtra("Patient");
                    patientNameLabel.setText(getString(R.string.name) + " " + patient.getName());
                    patientName = patient.getName();
                    patientIdLabel.setText(getString(R.string.id) + " " + patient.getId());

                    if(patient.getSex()== 1){
                        patientSexLabel.setText(getString(R.string.sex) + " " + getString(R.string.Male));
                    }else{
                        patientSexLabel.setText(getString(R.string.sex) + " " + getString(R.string.Female));
                    }
                    Date mDate  = patient.getBirthDate();
                    Date date = new Date();
                    // Age counts whole days by integer division and divides by 365-day years:
                    // 10,000 days gives 27.397, shown as 27.4.
                    float allAge = (date.getTime()-mDate.getTime())/1000/60/60/24/365.0f;
                    // The format ##0.0 always shows one decimal, so a newborn reads 0.0.
                    DecimalFormat df = new DecimalFormat("##0.0");
                    patientAgeLabel.setText(getString(R.string.age) + " " + df.format(allAge));

                    if (currentViewer != null)
                    {
                    }
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled;
        // Back sends the task to the background instead of finishing
        // the activity, so the probe connection and history survive.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            moveTaskToBack(false);
            handled = true;
        }
        else
            handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("tttt", "onStart: ");

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // On locales whose language code starts with zh, the image buttons get their localized
        // artwork on every resume; other locales keep the artwork set in the layout.
        if (Locale.getDefault().getLanguage().startsWith("zh"))
        {
            freezeButton.setBackground(getResources().getDrawable(R.mipmap.freeze_zh));
            gainAddButton.setBackground(getResources().getDrawable(R.mipmap.gain_add_zh));
            gainMinusButton.setBackground(getResources().getDrawable(R.mipmap.gain_minus_zh));
            focusButton.setBackground(getResources().getDrawable(R.mipmap.focus_zh));
            dynamicRangeButton.setBackground(getResources().getDrawable(R.mipmap.dynamicrange_zh));
            harmonicButton.setBackground(getResources().getDrawable(R.mipmap.harmonic_zh));
            imageEnhanceButton.setBackground(getResources().getDrawable(R.mipmap.imageenhance_zh));
            bModeButton.setBackground(getResources().getDrawable(R.mipmap.zh_b));
            bmModeButton.setBackground(getResources().getDrawable(R.mipmap.zh_bm));
            patientButton.setBackground(getResources().getDrawable(R.mipmap.patient_zh));
            playButton.setBackground(getResources().getDrawable(R.mipmap.play_zh));
            measureButton.setBackground(getResources().getDrawable(R.mipmap.measure_zh));
            annotateButton.setBackground(getResources().getDrawable(R.mipmap.annote_zh));
            clearButton.setBackground(getResources().getDrawable(R.mipmap.clear_zh));
            saveImageButton.setBackground(getResources().getDrawable(R.mipmap.save_image_zh));
            saveVideoButton.setBackground(getResources().getDrawable(R.mipmap.save_vidoe_zh));
            biopsyButton.setBackground(getResources().getDrawable(R.mipmap.biopsy_zh));
            presetButton.setBackground(getResources().getDrawable(R.mipmap.preset_zh));
            colorGainIncButton.setBackground(getResources().getDrawable(R.mipmap.new_gain_add_zh));
            colorGainDecButton.setBackground(getResources().getDrawable(R.mipmap.new_gain_minus_zh));

        }
        Log.d("tttt", "onResume: ");

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("tttt", "onPause: ");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d("tttt", "onStop: ");

    }

    @Override
    protected void onDestroy()
    {
        // The probe handler is removed, the update timer cancelled and the screen-on flag is
        // cleared when the activity is destroyed.
        super.onDestroy();
        Log.d("tttt", "onDestroy: ");
        if (probeManager != null)
            probeManager.removeHandler(probeHandler);
        if (updateTimer != null)
            updateTimer.cancel();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    }

    ProbeEventHandler probeHandler;
    TextView versionLabel, wifiLabel, patientNameLabel, patientIdLabel, patientSexLabel, patientAgeLabel;
    LinearLayout imageArea;
    RelativeLayout popLayout;
    TextView saveVideoCount;
    ImageView copyView;
    ProgressBar saveVideoProgress;
    /**
     * Text buttons for the colour and PW controls, hidden by updateButtons outside display modes 5
     * to 7 while imaging.
     */
    Button modeSelButton, steerButton, moveSizeButton, volumeButton, angleButton;
    USButton gainAddButton, gainMinusButton, colorGainIncButton, colorGainDecButton;
    ImageButton wifiButton, freezeButton, focusButton, dynamicRangeButton, harmonicButton, imageEnhanceButton,
            playButton, measureButton, annotateButton, clearButton, saveImageButton,
            saveVideoButton, biopsyButton, presetButton, bModeButton, bmModeButton, patientButton;
    Spinner examSpinner;
    /**
     * Backing list of examAdapter; it is cleared and refilled in place, so notifyDataSetChanged
     * shows the new entries.
     */
    List<String> examNames = new ArrayList<>();
    /**
     * Disabled while a video is being exported and enabled again in onVideoSaved.
     */
    View mainView;
    /**
     * A new timer is created on every replay start; it is cancelled on a second play press, on
     * freeze, on a new frame or by its own task at the last state.
     */
    Timer playTimer;

}
