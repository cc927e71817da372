/*
 * Viewer that draws no scan frames and instead inflates a layout of text labels, keeps a clock
 * label updated once a second, and changes label opacity when the live state changes. A
 * java.util.Timer thread posts a message every second to a Handler created in the constructor. The
 * Handler calls refreshTime, so the label is updated on the Handler's thread rather than the
 * timer's. The single shared instance comes from getInstance. attachActivity assigns the labels,
 * so it must run before the clock ticks or setOverlayAlpha is used.
 */
package com.mimero.wirelessusg3;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.probe.ScanFrame2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Viewer with no image that shows a one-second clock, placeholder labels and patient info whose
 * opacity follows whether the information is shown.
 */
public class NullViewerPanel extends BaseViewer {

	/**
	 * Created lazily by getInstance under the class lock.
	 */
	protected static NullViewerPanel instance;
	
	TextView timeLabel;
	TextView gainLabel;
	TextView zoomLabel;
	/**
	 * Must equal the 100001 case in the Handler's switch, since the timer sends this value as
	 * msg.what.
	 */
	private final int refreshMessage;
	Handler refreshHandler;
	Timer refreshTimer;

    public NullViewerPanel()
    {
        this.refreshMessage = 100001;
        // The no-argument Handler binds to the Looper of the thread running the constructor, so
        // construction needs a thread that has a Looper.
        this.refreshHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 100001:{
                        NullViewerPanel.this.refreshTime();
                        break;
                    }

                    default:
                        break;
                }// End of switch
            }// End of handleMessage
        };
    }// End of NullViewerPanel

    public static synchronized NullViewerPanel getInstance() {
		if(instance == null){
			instance = new NullViewerPanel();
		}
		return instance;
	}// End of getInstance
	

	/**
	 * When patient info is hidden, those labels are set fully transparent whatever the level. The
	 * name, sex and age labels are looked up only after the id label is found, and are expected to
	 * exist alongside it.
	 */
	protected void setOverlayAlpha(int level){
		// level runs from 0 to 10 and is mapped onto alpha 0 to 255. 10 gives 255 and 5 gives
		// 127.
		int alpha = (level * 255) / 10;
		timeLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
		gainLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
		zoomLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
		if(showPatientInfo){
			TextView idLabel = (TextView) this.patientView.findViewById(R.id.patient_id_label);
			if(idLabel != null){
				idLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
				
				TextView nameLabel = (TextView) this.patientView.findViewById(R.id.patient_name_label);
				nameLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
				
				TextView sexLabel = (TextView) this.patientView.findViewById(R.id.patient_sex_label);
				sexLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
				
				TextView ageLabel = (TextView) this.patientView.findViewById(R.id.patient_age_label);
				ageLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
			}
		}else {
			TextView idLabel = (TextView) this.patientView.findViewById(R.id.patient_id_label);
			if(idLabel != null){
				idLabel.setTextColor(Color.argb(0, 255, 255, 255));
				
				TextView nameLabel = (TextView) this.patientView.findViewById(R.id.patient_name_label);
				nameLabel.setTextColor(Color.argb(0, 255, 255, 255));
				
				TextView sexLabel = (TextView) this.patientView.findViewById(R.id.patient_sex_label);
				sexLabel.setTextColor(Color.argb(0, 255, 255, 255));
				
				TextView ageLabel = (TextView) this.patientView.findViewById(R.id.patient_age_label);
				ageLabel.setTextColor(Color.argb(0, 255, 255, 255));
			}
		}
	}

	@Override
	public void attachActivity(Activity activity) {
		super.attachActivity(activity);
		
		// Every label below is looked up in this inflated view, and they must all be assigned
		// before startRefreshTimer so refreshTime has a timeLabel.
		rootView = this.activity.getLayoutInflater().inflate(R.layout.null_viewer, null);
		
		timeLabel = (TextView)rootView.findViewById(R.id.null_timelabel);
		zoomLabel = (TextView)rootView.findViewById(R.id.null_zoomlabel);
		gainLabel = (TextView)rootView.findViewById(R.id.null_gainlabel);
        patientView = (LinearLayout) rootView.findViewById(R.id.null_patient_view);

        liveLabel = (TextView) rootView.findViewById(R.id.null_live_label);
		countLabel = (TextView) rootView.findViewById(R.id.null_count_label);
        infoView = (LinearLayout) rootView.findViewById(R.id.null_information);

        // The first tick is scheduled with no delay, but it reaches the label only when the
        // Handler processes the posted message.
        this.startRefreshTimer();

        this.zoomLabel.setText("D: --");
        this.gainLabel.setText("GN: --");
        String freeze = rootView.getResources().getString(R.string.freeze);
        liveLabel.setText(freeze);
        countLabel.setText("0/0");
	}


	@Override
	public void drawFrame(ScanFrame2 frame) {
		//Nothing to draw in this viewer.
	}

    @Override
    protected void onLiveChanged(boolean show)
    {
        super.onLiveChanged(show);
        // Shown, the overlays are fully opaque; hidden, they have alpha 0.
        if(show)
        {
            this.setOverlayAlpha(10);
        }else{
            this.setOverlayAlpha(0);
        }
    }// End of onLiveChanged

    /**
     * Ticks run on the timer's own thread, so they only post a message instead of touching views;
     * each call restarts the one-second period.
     */
    public void startRefreshTimer()
    {
        // A timer from an earlier attach is cancelled, so only one keeps ticking.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                Message msg = new Message();
                msg.what = refreshMessage;
                NullViewerPanel.this.refreshHandler.sendMessage(msg);
            }// End of run
        },0,1000);
    }// End of startRefreshTimer

    public void refreshTime()
    {
        // A new formatter is made on each tick, using the default locale and time zone, to second
        // precision.
        SimpleDateFormat simpleDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date nowTime = new java.util.Date();
        this.timeLabel.setText(simpleDF.format(nowTime));
    }// End of refreshTime
}// End of class NullViewerPanel
