/*
 * Singleton viewer that renders each scan frame into a B-mode image, a motion strip, a stretched
 * gray-bar legend and text labels, and measures heart rate from two draggable markers over the
 * motion strip. attachActivity must run before drawFrame or any label method, because it looks up
 * every view they use. Label fading runs on a background FadeThread that posts alpha steps to a
 * handler, which recolors the labels on the handler's thread. The heart rate reads the samples
 * list, indexed from the right edge of the root view in hundredths of its width.
 */
package com.mimero.wirelessusg3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.probe.BModeFrame;
import com.mimero.probe.BaseProbeSettings;
import com.mimero.probe.DscorLayout;
import com.mimero.probe.EnhancedBModeFrame;
import com.mimero.probe.Examination;
import com.mimero.probe.ScanFrame2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Scan plane and Motion viewer.
 */
public class BModeView extends BaseViewer {

    /**
     * Shared by getInstance; the protected constructor keeps other classes going through it.
     */
    protected static BModeView instance = null;

    // UI views
    USBMImageView bmImage;
    USMotionView motionView;
    TextView timeLabel;
    TextView gainLabel;
    TextView zoomLabel;
    TextView enhanceLabel;
    TextView drLabel;
    TextView frequencyLabel;
    TextView heartLabel;

    Bitmap bitmap;
    // For heartbeat measurement: draggable views
    ImageView heartView1;
    ImageView heartView2;
    RelativeLayout motionLayout;

    // Motion history (per column)
    ArrayList<HeartSample> samples = new ArrayList<HeartSample>();

    // Currently displaying frame and display configuration
    ScanFrame2 currentFrame;
    DscorLayout displayConfig;

    // Current scan parameters from active view
    Examination scanParams;

    /**
     * Distance between the finger's raw screen position and the dragged marker's margins at
     * ACTION_DOWN; both marker listeners share these fields, so the marker touched last owns them.
     */
    private int touchOffsetX;
    private int touchOffsetY;

    protected BModeView() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create a separate instance.
     */
    public static synchronized BModeView getInstance() {
        if (instance == null)
            instance = new BModeView();

        return instance;
    }

    // Drag the view with finger.
    class HeartDragListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates are used because the marker itself moves during the drag,
            // which would shift view-relative coordinates.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    touchOffsetX = x - params.leftMargin;
                    touchOffsetY = y - params.topMargin;
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // Subtracting the stored offset keeps the marker from jumping so its corner
                    // sits under the finger.
                    newParams.leftMargin = x - touchOffsetX;
                    newParams.topMargin = y - touchOffsetY;
                    // Negative right and bottom margins let the marker extend past the layout's
                    // right and bottom edges instead of being squeezed as it nears them.
                    newParams.rightMargin = -250;
                    newParams.bottomMargin = -250;
                    v.setLayoutParams(newParams);

                    // Compute heart rate after dragging.
                    if (v == heartView1 | v == heartView2) {
                        // Both marker x positions, shifted by 30 pixels, are also sent to the
                        // motion view as its range after the rate label is refreshed.
                        heartLabel.setText(computeHeartRate());
                        motionView.setRange(heartView1.getX() + 30, heartView2.getX() + 30);
                    }
                }
                break;
            }

            // Returning false does not mark the event consumed, so the view's own onTouchEvent
            // still runs.
            return false;
        }
    }

    private String computeHeartRate() {
        // Only the first marker's visibility gates the result; null means no measurement, and the
        // second marker is not checked.
        if (heartView1.getVisibility() != View.VISIBLE)
            return null;

        // Get indices to the motion sample collection.
        float unit = rootView.getWidth() / 100.0f;
        // The width is split into 100 columns and column c from the left reads sample 99 - c; e.g.
        // on a 1000-pixel root a marker at x = 250 is column 25 and reads samples[74].
        int startIndex = 99 - (int) (heartView1.getX() / unit);
        int endIndex = 99 - (int) (heartView2.getX() / unit);

        // If either index falls outside the collected samples, dashes are shown instead of a
        // number.
        if (startIndex >= 0 && startIndex < samples.size() && endIndex >= 0 && endIndex < samples.size()) {
            // Span is the absolute time between the two samples in minutes, so marker order does
            // not matter.
            float span = Math.abs(samples.get(endIndex).timestamp.getTime() - samples.get(startIndex).timestamp.getTime()) / 1000.0f / 60.0f;

            // Markers more than 25 seconds apart report overtime instead of a rate.
            if (Math.abs(samples.get(endIndex).timestamp.getTime() - samples.get(startIndex).timestamp.getTime()) / 1000.0f > 25)
                return "overtime";
            else
                return "heart:" + (int) (5.0f / span) + "bpm";
        } else {
            return "heart:--bpm";
        }
    }

    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20004:
                    // obj is the int fade step boxed by FadeThread.
                    setTextAlpha(((Integer) msg.obj).intValue());
                    break;
            }
        }
    };

    protected void setTextAlpha(int elapsed) {
        // The step (0 to 10) is scaled to alpha 0 to 255 with integer division before the float
        // conversion; e.g. step 3 gives 765 / 10 = 76.
        float alpha = 255 * elapsed / 10;
        gainLabel.setTextColor(Color.argb((int) alpha, 255, 255, 255));
        timeLabel.setTextColor(Color.argb((int) alpha, 255, 255, 255));
        zoomLabel.setTextColor(Color.argb((int) alpha, 255, 255, 255));

        drLabel.setTextColor(Color.argb((int) alpha, 255, 255, 255));
        enhanceLabel.setTextColor(Color.argb((int) alpha, 255, 255, 255));
        frequencyLabel.setTextColor(Color.argb((int) alpha, 255, 255, 255));

        if (patientView != null) {
            // Patient labels follow the fade only while patient info is shown; otherwise they are
            // forced fully transparent whatever the step.
            if (showPatientInfo) {
                TextView tv = (TextView) patientView.findViewById(R.id.patient_id_label);
                // The other three patient labels are looked up only when the id label exists and
                // are expected to exist with it.
                if (tv != null) {
                    tv.setTextColor(Color.argb((int) alpha, 255, 255, 255));
                    tv = (TextView) patientView.findViewById(R.id.patient_name_label);
                    tv.setTextColor(Color.argb((int) alpha, 255, 255, 255));
                    tv = (TextView) patientView.findViewById(R.id.patient_sex_label);
                    tv.setTextColor(Color.argb((int) alpha, 255, 255, 255));
                    tv = (TextView) patientView.findViewById(R.id.patient_age_label);
                    tv.setTextColor(Color.argb((int) alpha, 255, 255, 255));
                }
            } else {
                TextView tv = (TextView) patientView.findViewById(R.id.patient_id_label);
                if (tv != null) {
                    tv.setTextColor(Color.argb(0, 255, 255, 255));
                    tv = (TextView) patientView.findViewById(R.id.patient_name_label);
                    tv.setTextColor(Color.argb(0, 255, 255, 255));
                    tv = (TextView) patientView.findViewById(R.id.patient_sex_label);
                    tv.setTextColor(Color.argb(0, 255, 255, 255));
                    tv = (TextView) patientView.findViewById(R.id.patient_age_label);
                    tv.setTextColor(Color.argb(0, 255, 255, 255));
                }
            }
        }
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);

        rootView = this.activity.getLayoutInflater().inflate(R.layout.bm_viewer, null);

        // Initialize BM Image and Motion Image views and touch-handling
        bmImage = (USBMImageView) rootView.findViewById(R.id.bm_image);
        bmImage.initTouch();

        motionView = (USMotionView) rootView.findViewById(R.id.bm_motion_image);

        // Get the scale view
        scaleView = (USScaleView) rootView.findViewById(R.id.bm_scale);
        grayBarsView = (ImageView) rootView.findViewById(R.id.bm_grayBars);

        // Text labels
        gainLabel = (TextView) rootView.findViewById(R.id.bm_gainlabel);
        timeLabel = (TextView) rootView.findViewById(R.id.bm_timelabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.bm_zoomlabel);

        patientView = (LinearLayout) rootView.findViewById(R.id.bm_patient_view);

        drLabel = (TextView) rootView.findViewById(R.id.bm_enhance_dr);
        enhanceLabel = (TextView) rootView.findViewById(R.id.bm_enhance_enh);
        frequencyLabel = (TextView) rootView.findViewById(R.id.bm_enhance_f);

        // Heart beat rate labels and views
        heartLabel = (TextView) rootView.findViewById(R.id.heart_label);
        // heartLabel is handed to the motion view and is also written by the marker drag listener.
        motionView.bindRateView(heartLabel);
        heartView1 = (ImageView) rootView.findViewById(R.id.heart_view1);
        // Each marker gets its own listener instance, but both write the shared touch offsets.
        heartView1.setOnTouchListener(new HeartDragListener());
        heartView2 = (ImageView) rootView.findViewById(R.id.heart_view2);
        heartView2.setOnTouchListener(new HeartDragListener());
        motionLayout = (RelativeLayout) rootView.findViewById(R.id.motion__image_layout);

        // 100 columns wide, the same column count computeHeartRate divides the root width into.
        bitmap = Bitmap.createBitmap(100, 512, Bitmap.Config.ARGB_8888);

        liveLabel = (TextView) rootView.findViewById(R.id.bm_livelabel);
        countLabel = (TextView) rootView.findViewById(R.id.bm_countlabel);

        infoView = (LinearLayout) rootView.findViewById(R.id.bm_information);
    }

    @Override
    public void drawFrame(ScanFrame2 frame) {
        // Get current view's display configuration.
        displayConfig = DscorLayout.getInstance("BM_VIEW_DSCOR");
        // The scan area uses 60% of the root height; when setViewSize returns false the frame is
        // dropped before any field or view is updated.
        if (displayConfig.setViewSize(rootView.getWidth(), (int) (0.6f * rootView.getHeight())) == false)
            return;

        currentFrame = frame;
        scanParams = frame.header;

        // Configure the scale view
        scaleView.setScale(displayConfig.getScaleFactor());
        scaleView.setRevert(this.flipped);

        // Configure  bmImage
        bmImage.loadScan(frame, 1, false, this.flipped);

        // Populate annotation (text) fields.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        timeLabel.setText(formatter.format(frame.timestamp));
        gainLabel.setText("GN: " + frame.gain + "dB");
        // depthLevel indexes the settings' depthLimits array, so it must lie within that array.
        zoomLabel.setText("D: " + scanParams.settings.depthLimits[frame.depthLevel] + "mm");

        // Frames passed here must be BModeFrame, and enhanced ones EnhancedBModeFrame with
        // BaseProbeSettings headers, or these casts throw ClassCastException.
        BModeFrame bModeFrame = (BModeFrame) frame;

        scaleView.setScaleFactor(displayConfig.getScaleFactor(), false);
        if (bModeFrame.isEnhanced()) {
            drLabel.setVisibility(View.VISIBLE);
            enhanceLabel.setVisibility(View.VISIBLE);
            frequencyLabel.setVisibility(View.VISIBLE);

            EnhancedBModeFrame f = (EnhancedBModeFrame) bModeFrame;
            BaseProbeSettings settings = (BaseProbeSettings) f.header;
            enhanceLabel.setText("ENH: " + f.enhance);
            drLabel.setText("DR: " + f.dynamicRange);
            // High-frequency frames show the harmonic frequency, others the base frequency.
            if (f.highFrequency)
                frequencyLabel.setText("F: " + settings.getHarmonicFrequency() + " MHz");
            else
                frequencyLabel.setText("F: " + settings.getFrequency() + " MHz");

            scaleView.setValues(f.getScaleValues(), -1);
        } else {
            drLabel.setVisibility(View.INVISIBLE);
            enhanceLabel.setVisibility(View.INVISIBLE);
            frequencyLabel.setVisibility(View.INVISIBLE);

            // Plain frames clear the scale values so none from an earlier enhanced frame remain.
            scaleView.setValues(null, -1);
        }

        Matrix scaleMat = new Matrix();
        // The gray bar is stretched five times wider and 1.5 times taller with filtering; e.g. a
        // 10 by 200 bar becomes 50 by 300.
        scaleMat.postScale(5, 1.5f);
        Bitmap bmp2 = Bitmap.createBitmap(displayConfig.getGrayBar(scanParams), 0, 0, displayConfig.getGrayBar(scanParams).getWidth(), displayConfig.getGrayBar(scanParams).getHeight(), scaleMat, true);
        grayBarsView.setImageBitmap(bmp2);


        // Populate current motion view.
        motionView.setSession(bModeFrame, this.flipped);
    }

    @Override
    protected void onLiveChanged(boolean show) {
        super.onLiveChanged(show);

        // Fade the information labels in or out
        startFade(show);
    }

    @Override
    public void reset() {
        super.reset();
        if (fadeThread != null)
            fadeThread.stopFade();
        setTextAlpha(10);
    }

    @Override
    public void setLiveLabel(int live) {
        // 1 means live: the motion view is reset and locked and the B-mode image takes clicks; any
        // other value means frozen, where the motion view becomes editable and the image stops
        // taking clicks.
        if (live == 1) {
            liveLabel.setText(rootView.getResources().getString(R.string.live));
            motionView.setClickable(false);
            motionView.reset();
            motionView.setTouchEnabled(false); //set the motion image uneditable
            bmImage.setClickable(true);
        } else {
            liveLabel.setText(rootView.getResources().getString(R.string.freeze));
            motionView.setClickable(true);
            motionView.setTouchEnabled(true); //set the motion image editable.
            bmImage.setClickable(false);
        }
    }

    protected FadeThread fadeThread = null;

    protected void startFade(boolean show) {
        // Both branches differ only in direction; the previous thread is only flagged to stop and
        // is not waited for before the new one starts.
        if (show) {
            // Fade the labels in, stopping any running one
            if (fadeThread != null)
                fadeThread.stopFade();

            fadeThread = new FadeThread();
            fadeThread.setFadeIn(true);
            fadeThread.start();
        } else {
            // Fade the labels out, stopping any running one
            if (fadeThread != null)
                fadeThread.stopFade();

            fadeThread = new FadeThread();
            fadeThread.setFadeIn(false);
            fadeThread.start();
        }
    }

    /**
     * Runs ten ticks of 100 ms, about one second; each tick posts elapsed (1 to 10) when fading in
     * or 10 - elapsed (9 down to 0) when fading out, so a fade-out ends fully transparent.
     */
    protected class FadeThread extends Thread {
        /**
         * Volatile because stopFade writes it from the caller's thread while run reads it on this
         * one.
         */
        volatile boolean running = true;
        /**
         * Set before start(), which makes the value visible to the new thread without volatile.
         */
        boolean fadeIn = false;

        public void stopFade() {
            running = false;
        }

        public void setFadeIn(boolean fn) {
            fadeIn = fn;
        }

        @Override
        public void run() {
            int elapsed = 0;
            while (running && elapsed < 10) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // An interrupted sleep is only printed and the tick still counts, so the fade
                    // finishes early rather than aborting.
                    e.printStackTrace();
                }

                ++elapsed;

                // Checked again after the sleep so a stop during the sleep posts nothing more.
                if (running) {
                    Message msg = new Message();
                    msg.what = 20004;
                    if (fadeIn)
                        msg.obj = elapsed;
                    else
                        msg.obj = 10 - elapsed;

                    handler.sendMessage(msg);
                }
            }
        }
    }
}
