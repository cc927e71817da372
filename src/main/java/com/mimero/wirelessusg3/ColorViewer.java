/*
 * Displays colour Doppler and PDI frames as a colour layer over the image drawn by EnhanceViewer,
 * along with a colour bar, velocity limits and mode, gain and steer labels. attachActivity must
 * run first, because it inflates the layout and fills every view field. drawFrame then passes each
 * frame up to EnhanceViewer and on to showColor or showPdi. Those render through the shared
 * DscorLayout, map the frame's data bounds to display corners and record which kind of frame was
 * last shown. updateScale feeds the side scale, and a touch listener turns drags on a live device
 * into range and window changes on the FrameProcessor, either panning or resizing depending on the
 * expanded flag.
 */
package com.mimero.wirelessusg3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.probe.Device;
import com.mimero.probe.DopplerConfig;
import com.mimero.probe.DscorLayout;
import com.mimero.probe.DscorLayout.Point;
import com.mimero.probe.FrameProcessor;
import com.mimero.probe.ProbeManager;
import com.mimero.probe.RfFrame;
import com.mimero.probe.ScanFrame2;
import com.mimero.probe.SpectrumData;

import java.text.DecimalFormat;

public class ColorViewer extends EnhanceViewer {
    /**
     * Lazily creates one shared instance, synchronized on the class so that two callers cannot
     * each create one. It is stored in colorInstance, which is separate from EnhanceViewer's
     * enhanceInstance.
     */
    public static synchronized ColorViewer getColorInstance() {
        if (colorInstance == null)
            colorInstance = new ColorViewer();
        return colorInstance;
    }

    protected static ColorViewer colorInstance = null;


    /**
     * Holds the last frame shown. showColor and showPdi each set their own field and null the
     * other, while updateScale sets one without clearing the other.
     */
    RfFrame colorFrame;
    SpectrumData pdiFrame;

    /**
     * Data-space bounds of the last frame, before transform. left and right are the range start
     * and end; top and bottom are the start and end line for colour frames, or the start and end
     * index for PDI frames.
     */
    float top;
    float bottom;
    float left;
    float right;
    DopplerConfig doppler;
    /**
     * When true, the colour view is in its large size state, and a drag resizes the range and
     * window instead of moving them.
     */
    protected boolean expanded = false;

    TextView gainLabel2;
    TextView steerLabel;
    TextView modeLabel;
    TextView topLabel;
    TextView bottomLabel;

    USColorView colorView;
    ImageView colorBar;

    protected ColorViewer() {
    }


    /**
     * Uses dscor, which updateScale assigns, and requires f.header to be a DopplerConfig. The
     * velocity labels are hidden because no velocity is computed for PDI.
     */
    private void showPdi(SpectrumData f) {
        pdiFrame = f;
        colorFrame = null;
        doppler = (DopplerConfig) pdiFrame.header;

        float scale = dscor.getPixelScale();
        colorView.setImage(dscor.renderPdi(f), scale, scale);
        topLabel.setVisibility(View.INVISIBLE);
        bottomLabel.setVisibility(View.INVISIBLE);

        Matrix matrix = new Matrix();
        // Stretches the colour bar 15 times wide and 1.5 times tall with filtering; for example, a
        // 4 by 200 bar becomes 60 by 300.
        matrix.postScale(15f, 1.5f);
        Bitmap scaledBitmap = Bitmap.createBitmap(dscor.getPdiColorBar(doppler), 0, 0, dscor.getPdiColorBar(doppler).getWidth(), dscor.getPdiColorBar(doppler).getHeight(), matrix, true);
        colorBar.setImageBitmap(scaledBitmap);


        Log.d("test", "putImage: " + colorView.getWidth() + "-" + colorView.getHeight());
        left = f.info.rangeStart;
        right = f.info.rangeEnd;
        top = f.info.startIndex;
        bottom = f.info.endIndex;
        int steer = f.info.steer;
        // The four corners of the data rectangle are turned into display points using the frame's
        // steer, so steering is applied before the view places the image.
        Point lt = new Point(left, top);
        Point rt = new Point(right, top);
        Point lb = new Point(left, bottom);
        Point rb = new Point(right, bottom);
        lt = dscor.transform(lt, steer);
        rt = dscor.transform(rt, steer);
        lb = dscor.transform(lb, steer);
        rb = dscor.transform(rb, steer);
        // Linear frames place the image by four corners. Otherwise the view also gets the layout
        // origin and draws a sector between the same corners.
        if (f.header.isLinear()) {
            colorView.setCorners(lt, rt, lb, rb);
        } else {
            Point o = dscor.getOrigin();
            colorView.setOrigin(o);
            colorView.setSectorCorners(lt, rt, lb, rb, false);
        }

        modeLabel.setText("PDI");
        gainLabel2.setText("GN: " + f.info.gain);
        steerLabel.setText("Steer: " + f.info.steer);
    }


    // Velocity shown at the top and bottom of the color bar
    private void showColorValues(RfFrame f) {
        DopplerConfig config = (DopplerConfig) f.header;
        // depthLevel is used as the index into prf, so it must be below the length of prf.
        int pos = f.depthLevel;
        // With cos(PI/3) about 0.5, the divisor is 2000000 * frequency. For example, prf 4000 and
        // frequency 4 give 616000000 / 8000000 = 77; divided by 4 that is 19.25, and adding 0.05
        // gives 19.3, shown as 19.3 on top and -19.3 below.
        float velocity = (154000f * config.dopplerConfig.prfs[pos] / (1000000f * config.dopplerConfig.frequency * 4f * (float) Math.cos((float) (Math.PI / 3)))) / 4f + 0.05f;
        DecimalFormat format = new DecimalFormat("##0.0");
        topLabel.setText("" + format.format(velocity));
        bottomLabel.setText("" + format.format(-velocity));
    }

    /**
     * Follows the same steps as showPdi, but renders colour data, shows the velocity labels and
     * takes its bounds from rf.frame lines. rf.header must be a DopplerConfig.
     */
    private void showColor(RfFrame rf) {
        colorFrame = rf;
        pdiFrame = null;

        doppler = (DopplerConfig) rf.header;

        colorView.setImage(dscor.renderColor(rf), dscor.getPixelScale(), dscor.getPixelScale());
        topLabel.setVisibility(View.VISIBLE);
        bottomLabel.setVisibility(View.VISIBLE);


        Matrix matrix = new Matrix();
        matrix.postScale(15f, 1.5f);
        Bitmap scaledBitmap = Bitmap.createBitmap(dscor.getColorBar(doppler), 0, 0, dscor.getColorBar(doppler).getWidth(), dscor.getColorBar(doppler).getHeight(), matrix, true);
        colorBar.setImageBitmap(scaledBitmap);
        showColorValues(rf);

        Log.d("test", "putImage: " + colorView.getWidth() + "-" + colorView.getHeight());
        left = rf.frame.rangeStart;
        right = rf.frame.rangeEnd;
        top = rf.frame.startLine;
        bottom = rf.frame.endLine;
        Point lt = new Point(left, top);
        Point rt = new Point(right, top);
        Point lb = new Point(left, bottom);
        Point rb = new Point(right, bottom);
        int steer = rf.frame.steer;
        lt = dscor.transform(lt, steer);
        rt = dscor.transform(rt, steer);
        lb = dscor.transform(lb, steer);
        rb = dscor.transform(rb, steer);
        if (rf.header.isLinear()) {
            colorView.setCorners(lt, rt, lb, rb);
        } else {
            Point o = dscor.getOrigin();
            colorView.setOrigin(o);
            colorView.setSectorCorners(lt, rt, lb, rb, false);
        }

        modeLabel.setText("Color");
        gainLabel2.setText("GN: " + rf.frame.filter);
        steerLabel.setText("Steer: " + rf.frame.steer);
    }


    @Override
    protected void setLabelAlpha(int result) {
        super.setLabelAlpha(result);
        // Integer division happens before the float conversion, so result 0 to 10 maps to alpha 0
        // to 255; for example, 7 gives 1785 / 10 = 178.
        float splitAlpha = result * 255 / 10;
        gainLabel2.setTextColor(Color.argb((int) splitAlpha, 255, 255, 255));
        steerLabel.setTextColor(Color.argb((int) splitAlpha, 255, 255, 255));
        modeLabel.setTextColor(Color.argb((int) splitAlpha, 255, 255, 255));
    }

    @Override
    public void attachActivity(Activity classActivity) {
        activity = classActivity;
        rootView = activity.getLayoutInflater().inflate(R.layout.color_viewer, null);

        imageView = (USImageView) rootView.findViewById(R.id.color_image);
        scaleView = (USScaleView) rootView.findViewById(R.id.color_scale);
        grayBarsView = (ImageView) rootView.findViewById(R.id.color_grayBars);
        colorView = (USColorView) rootView.findViewById(R.id.color_color_image);

        timeLabel = (TextView) rootView.findViewById(R.id.color_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.color_gainlabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.color_zoomlabel);
        patientView = (LinearLayout) rootView.findViewById(R.id.color_patient_view);

        enhanceLabel = (TextView) rootView.findViewById(R.id.color_enh);
        drLabel = (TextView) rootView.findViewById(R.id.color_dr);
        frequencyLabel = (TextView) rootView.findViewById(R.id.color_f);

        liveLabel = (TextView) rootView.findViewById(R.id.color_live_label);
        countLabel = (TextView) rootView.findViewById(R.id.color_count_label);

        modeLabel = (TextView) rootView.findViewById(R.id.color_);
        gainLabel2 = (TextView) rootView.findViewById(R.id.color_gain);
        steerLabel = (TextView) rootView.findViewById(R.id.color_steer);
        colorBar = (ImageView) rootView.findViewById(R.id.color_colorbar);
        topLabel = (TextView) rootView.findViewById(R.id.colorbar_top_label);
        bottomLabel = (TextView) rootView.findViewById(R.id.colorbar_bottom_label);

        infoView = (LinearLayout) rootView.findViewById(R.id.color_information);
        // Runs last because the touch listener attaches to the rootView inflated above.
        initTouch();
    }

    /**
     * Colour frames are handled as RfFrame and PDI frames as SpectrumData. Any other frame
     * gets only the base drawing.
     */
    @Override
    public void drawFrame(ScanFrame2 f) {
        // EnhanceViewer.drawFrame casts f to ScanFrame and its header to BaseProbeSettings, so
        // colour and PDI frames must satisfy those casts too. It runs first so the base drawing
        // and enhance labels update before the colour layer.
        super.drawFrame(f);

        if (f.isColor()) {
            showColor((RfFrame) f);
        } else if (f.isPdi()) {
            showPdi((SpectrumData) f);
        }
    }

    @Override
    protected void updateScale(ScanFrame2 f) {
        // Fetches the shared layout again on every call; showColor and showPdi then draw with it.
        // setRevert is not called here, so the scale keeps whatever reversal was last set.
        dscor = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
        scaleView.setScaleFactor(dscor.getScaleFactor(), false);
        // Unlike drawFrame, every non-colour frame is cast to SpectrumData here.
        if (f.isColor()) {
            colorFrame = (RfFrame) f;
            scaleView.setValues(colorFrame.getCurve2(), Color.GREEN);
        } else {
            pdiFrame = (SpectrumData) f;
            scaleView.setValues(pdiFrame.getSpectrumValues(), Color.GREEN);
        }
    }

    /**
     * colorView must already exist, so call this after attachActivity. The flag also switches
     * drags between pan and resize.
     */
    public void setExpanded(boolean p) {
        expanded = p;
        colorView.setSizeState(expanded);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The colour screen has no mark view or biopsy guide, so MainActivity's measure, annotate,
     * clear and biopsy buttons leave it alone.
     */
    @Override
    public boolean isOverlayEnabled() {
        return false;
    }

    @Override
    protected void initTouch() {
        // Clickable, so the root view consumes ACTION_DOWN itself and keeps receiving the rest of
        // the gesture even though this listener returns false.
        rootView.setClickable(true);
        gestureDetector = new GestureDetector(activity, new GestureListener());

        rootView.setOnTouchListener(new View.OnTouchListener() {
            // The start point and the processor's range and window are captured at ACTION_DOWN.
            // Every move is measured from these, so a drag sets absolute values rather than adding
            // up steps.
            private float startX;
            private float startY;
            private boolean touching = false;

            private int rangeStart;
            private int rangeEnd;
            private int windowStart;
            private int windowLength;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ProbeManager pm = ProbeManager.getInstance(activity);
                Device device = pm.getController();
                // With no device, or a frozen one, touches go to the gesture detector. While the
                // device is live, a drag adjusts range and window instead.
                if (device == null || !device.isLive())
                    gestureDetector.onTouchEvent(event);
                else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // The live controller must be a FrameProcessor for this cast to work.
                            FrameProcessor processor = (FrameProcessor) ProbeManager.getInstance((Context) null).getController();
                            rangeStart = processor.getRangeStart();
                            rangeEnd = processor.getRangeEnd();
                            windowStart = processor.getWindowStart();
                            windowLength = processor.getWindowLength();

                            startX = event.getX();
                            startY = event.getY();

                            touching = true;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            float eventX = event.getX();
                            float eventY = event.getY();

                            DscorLayout l = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
                            Point startP = new Point(startX, startY);
                            // Both points are converted to image coordinates, so the deltas are in
                            // image space rather than screen pixels.
                            startP = l.toImagePoint(startP);
                            Point endP = new Point(eventX, eventY);
                            endP = l.toImagePoint(endP);

                            int movedX = (int) (endP.x - startP.x);
                            int movedY = (int) (endP.y - startP.y);

                            FrameProcessor processor = (FrameProcessor) ProbeManager.getInstance((Context) null).getController();
                            // Expanded mode resizes around the centre. A range of 100 to 200
                            // dragged by movedX 20 becomes 90 to 210, and window start 50 with
                            // length 40 dragged by movedY 10 becomes 45 and 50. Integer halving
                            // truncates toward zero, so a movedX of 1 changes nothing.
                            if(expanded) {
                                processor.setRange(rangeStart - movedX / 2, rangeEnd + movedX / 2);
                                processor.setWindow(windowStart - movedY / 2, windowLength + movedY);
                            }else {
                                // Otherwise the drag pans: both range ends shift by movedX and the
                                // window start shifts by movedY, keeping the window length.
                                processor.setRange(rangeStart + movedX, rangeEnd + movedX);
                                processor.setWindow(windowStart + movedY, windowLength);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            touching = false;
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }
}
