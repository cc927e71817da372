/*
 * Shows a scan frame with ENH, DR and frequency labels, and binds the full overlay toolset: mark
 * view, biopsy guide, five-button pad, outer buttons and annotation editor. attachActivity
 * inflates the enhance layout, binds every view, sets unitSize and registers a layout listener
 * that moves the annotation editor when the soft keyboard appears or goes away. drawFrame and
 * updateScale then read each ScanFrame for the labels and the side scale. A single instance is
 * shared through getEnhanceInstance, and ColorViewer builds on this class.
 */
package com.mimero.wirelessusg3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.probe.BaseProbeSettings;
import com.mimero.probe.DscorLayout;
import com.mimero.probe.ScanFrame;
import com.mimero.probe.ScanFrame2;

public class EnhanceViewer extends GeneralView {

    /**
     * Kept separate from ColorViewer's colorInstance, so each screen has its own single instance.
     */
    protected static EnhanceViewer enhanceInstance = null;
    ScanFrame enhanceData;
    BaseProbeSettings enhanceSettings;
    TextView enhanceLabel;
    TextView drLabel;
    TextView frequencyLabel;
    /**
     * Lazily creates the shared instance under the class lock.
     */
    public static synchronized EnhanceViewer getEnhanceInstance(){
        if (enhanceInstance == null)
            enhanceInstance = new EnhanceViewer();
        return enhanceInstance;
    }

    protected EnhanceViewer(){}

    @Override
    protected void setLabelAlpha(int result) {
        super.setLabelAlpha(result);
        // result is expected in 0 to 10; for example, 5 gives 1275 / 10 = 127 after integer
        // division.
        float splitAlpha = result*255/10;
        enhanceLabel.setTextColor(Color.argb((int) splitAlpha, 255, 255, 255));
        drLabel.setTextColor(Color.argb((int) splitAlpha, 255, 255, 255));
        frequencyLabel.setTextColor(Color.argb((int) splitAlpha, 255, 255, 255));
    }

    @Override
    public void attachActivity(Activity classActivity) {
        activity = classActivity;
        rootView = activity.getLayoutInflater().inflate(R.layout.enhance_viewer, null);
        imageView = (USImageView) rootView.findViewById(R.id.enhance_image);
        scaleView = (USScaleView) rootView.findViewById(R.id.enhance_scale);
        grayBarsView = (ImageView) rootView.findViewById(R.id.enhance_grayBars);

        timeLabel = (TextView) rootView.findViewById(R.id.enhance_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.enhance_gainlabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.enhance_zoomlabel);
        patientView = (LinearLayout) rootView.findViewById(R.id.enhance_patient_view);

        enhanceLabel = (TextView) rootView.findViewById(R.id.enhance_enh);
        drLabel = (TextView) rootView.findViewById(R.id.enhance_dr);
        frequencyLabel = (TextView) rootView.findViewById(R.id.enhance_f);

        liveLabel = (TextView) rootView.findViewById(R.id.enhance_live_label);
        countLabel = (TextView) rootView.findViewById(R.id.enhance_count_label);
        markView = (USMarkView) rootView.findViewById(R.id.enhance_mark_view);
        biopsyView = (USBiopsyView) rootView.findViewById(R.id.enhance_biopsy);
        biopsyPositionLabel = (TextView) rootView.findViewById(R.id.enhance_biopsy_position_label);
        biopsyPositionXLabel = (TextView) rootView.findViewById(R.id.enhance_biopsy_position_x_label);
        biopsyAngleLabel = (TextView) rootView.findViewById(R.id.enhance_biopsy_angel_label);

        fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.enhance_fivebuttons_layout);
        upButton = (USButton) rootView.findViewById(R.id.enhance_btn_up);
        leftButton = (USButton) rootView.findViewById(R.id.enhance_btn_left);
        sureButton = (ImageButton) rootView.findViewById(R.id.enhance_btn_sure);
        rightButton = (USButton) rootView.findViewById(R.id.enhance_btn_right);
        downButton = (USButton) rootView.findViewById(R.id.enhance_btn_down);

        outLeftButton = (USButton) rootView.findViewById(R.id.enhance_btn_out_left);
        outRightButton = (USButton) rootView.findViewById(R.id.enhance_btn_out_right);
        cleanButton = (ImageButton) rootView.findViewById(R.id.enhance_clean);
        annotateEdit = (EditText) rootView.findViewById(R.id.enhance_annote_editext);

        // unitSize is 10 mm in pixels. AnchorMarker.matchHit accepts touches within 0.4 of it,
        // about 4 mm on each axis.
        unitSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10f,
                activity.getResources().getDisplayMetrics());
        infoView = (LinearLayout) rootView.findViewById(R.id.enhance_information);
        bindClicks();
        initTouch();
        // Screen height is read once here and is the reference for keyboard detection.
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        keyboardVisible = false;
        // Moves the annotation editor out of the way of the soft keyboard
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // The keyboard counts as shown when the hidden height exceeds a third of the
                // screen. For example, a 1920 screen with a visible frame 1100 tall gives 820,
                // which is above 640.
                int heightDifference = (int) (screenHeight - (r.bottom - r.top));
                boolean isKeyboardShown = heightDifference > screenHeight / 3f ;
                // Only a change of keyboard state is handled, so repeated layouts with the same
                // state do nothing. Nothing moves when there is no secondary guide.
                if ((keyboardVisible && !isKeyboardShown) || (!keyboardVisible && isKeyboardShown)) {
                    keyboardVisible = isKeyboardShown;
                    if (markView.secondaryGuide != null) {
                        ImageLayer.HitRegion region = markView.secondaryGuide.getBounds();
                        // When the keyboard hides, the editor returns to the top-left of the
                        // secondary guide's region. When it shows, the editor moves only if that
                        // region starts within 80 px of the visible bottom, and then goes 150 px
                        // above it: with a visible height of 1100 and a region top of 1050, it
                        // lands at Y 950.
                        if (!isKeyboardShown) {
                            annotateEdit.setX(region.left);
                            annotateEdit.setY(region.top);
                        } else if (region.top > r.bottom - r.top - 80) {
                            annotateEdit.setY(screenHeight - heightDifference - 150f);
                        }
                    }
                }
            }
        };
        // Registered on the window's decor view, so it fires on any layout pass of the whole
        // window.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void drawFrame(ScanFrame2 f) {
        super.drawFrame(f);
        enhanceData = (ScanFrame) f;
        enhanceSettings = (BaseProbeSettings) f.header;
        enhanceLabel.setText("ENH: " + enhanceData.enhLevel);
        drLabel.setText("DR: " + enhanceData.dr);
        if (enhanceData.harmonic) {
            frequencyLabel.setText("F: H" + enhanceSettings.getHarmonicFrequency() + " MHz");
        }else{
            frequencyLabel.setText("F: " + enhanceSettings.getFrequency() + " MHz");
        }
    }

    @Override
    protected void updateScale(ScanFrame2 f) {
        dscor = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
        scaleView.setScaleFactor(dscor.getScaleFactor(), false);
        // dscor is refreshed from the shared layout before use, and f must be a ScanFrame.
        scaleView.setValues(((ScanFrame) f).getCurve(), Color.WHITE);
        // The scale is drawn reversed when flipped.
        scaleView.setRevert(flipped);
    }

    @Override
    public void setPaused(boolean p) {
        if (biopsyView != null) {
            paused = p;
            biopsyView.setBiopsyEnhance(paused);
        }
    }

}
