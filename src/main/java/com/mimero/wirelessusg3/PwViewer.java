/*
 * Shows pulsed-wave Doppler frames through one shared instance. attachActivity inflates the
 * pw_viewer layout and binds every label and view, and it must run before drawFrame. drawFrame
 * fills the scan image, gray bar, depth scale, text labels and the line and motion views from an
 * AudioFrame. Show and hide calls from BaseViewer become one-second alpha fades: AlphaFadeThread
 * posts steps to messageHandler, which applies them through setTextAlpha. Drags on the line view
 * change the probe processor's start depth and window, using the same DscorLayout instance that
 * drawFrame sizes.
 */
package com.mimero.wirelessusg3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.probe.AudioFrame;
import com.mimero.probe.DopplerConfig;
import com.mimero.probe.DscorLayout;
import com.mimero.probe.Examination;
import com.mimero.probe.FrameProcessor;
import com.mimero.probe.ProbeManager;
import com.mimero.probe.ScanFrame2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class PwViewer extends BaseViewer
{	
	protected static PwViewer instance = null;
	DscorLayout scanConverter;
	AudioFrame pwData;
	Examination header;
	USPWMotionView motionView;
	USPWLineView lineView;
	TextView timeLabel;
	TextView gainLabel;
	TextView zoomLabel;
	TextView enhLabel;
	TextView drLabel;
	TextView fLabel;
	TextView pwLabel;
	TextView pwGainLabel;
	TextView steerLabel;
	TextView volumeLabel;
	TextView angleLabel;

	@SuppressLint("HandlerLeak")
	protected Handler messageHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
				
			switch(msg.what)
			{
				// msg.obj carries the fade step as an Integer.
				case 20004:
					setTextAlpha(((Integer)msg.obj).intValue());
					break;					
			}
		}
	};

	protected void setTextAlpha(int alpha)
	{
		// alpha arrives as a step from 0 to 10
		alpha = alpha*255/10;
		// For example, step 5 gives 5*255/10 = 127 by integer division, and step 10 gives 255.
		timeLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
		gainLabel.setTextColor(Color.argb(alpha, 255, 255, 255));   
		zoomLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
		enhLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
		drLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
		fLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
		pwLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
		pwGainLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
        steerLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
	    volumeLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
	    angleLabel.setTextColor(Color.argb(alpha, 255, 255, 255));   	    
	    
		// Patient labels follow the fade only while showPatientInfo is set; otherwise they stay
		// fully transparent at any step. Only the id label is checked, and once it is found the
		// name, sex and age labels are expected to exist too.
		if (patientView != null) {
			if (BaseViewer.showPatientInfo) {
								
				TextView id_label = (TextView) patientView.findViewById(R.id.patient_id_label);
				if ( id_label != null) {
				    id_label.setTextColor(Color.argb(alpha, 255, 255, 255));
				    TextView name_label = (TextView) patientView.findViewById(R.id.patient_name_label);
				    name_label.setTextColor(Color.argb(alpha, 255, 255, 255));
				    TextView sex_label = (TextView) patientView.findViewById(R.id.patient_sex_label);
				    sex_label.setTextColor(Color.argb(alpha, 255, 255, 255));
				    TextView age_label = (TextView) patientView.findViewById(R.id.patient_age_label);
				    age_label.setTextColor(Color.argb(alpha, 255, 255, 255));
				    
				}
			}
			else {
				TextView id_label = (TextView) patientView.findViewById(R.id.patient_id_label);
				if ( id_label != null) {
				    id_label.setTextColor(Color.argb(0, 255, 255, 255));
				    TextView name_label = (TextView) patientView.findViewById(R.id.patient_name_label);
				    name_label.setTextColor(Color.argb(0, 255, 255, 255));
				    TextView sex_label = (TextView) patientView.findViewById(R.id.patient_sex_label);
				    sex_label.setTextColor(Color.argb(0, 255, 255, 255));
				    TextView age_label = (TextView) patientView.findViewById(R.id.patient_age_label);
				    age_label.setTextColor(Color.argb(0, 255, 255, 255));
				    
				}
			}
		}
	}

	protected AlphaFadeThread fadeThread = null;

	
	/**
	 * Protected so that instances come from getInstance.
	 */
	protected PwViewer()
	{
		super();
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one viewer.
	 */
	public synchronized static PwViewer getInstance()
	{
		if(instance == null)
		{
			instance = new PwViewer();
		}
		
		return instance;
	}
	
	public void attachActivity(Activity activity)
	{
		super.attachActivity(activity);
		
		// Each call inflates a fresh layout and rebinds all fields, which drops the views from any
		// earlier call.
		rootView = activity.getLayoutInflater().inflate(R.layout.pw_viewer, null);
		this.scaleView=(USScaleView)rootView.findViewById(R.id.pw_scale);
		this.imageView = (USImageView) rootView.findViewById(R.id.pw_image);
		this.grayBarsView = (ImageView) rootView.findViewById(R.id.pw_grayBars);
		motionView = (USPWMotionView) rootView.findViewById(R.id.pw_motion_image);
		lineView = (USPWLineView) rootView.findViewById(R.id.pw_lineimage);
		
		timeLabel = (TextView) rootView.findViewById(R.id.pw_timelabel);
		gainLabel = (TextView) rootView.findViewById(R.id.pw_gainlabel);
		zoomLabel = (TextView) rootView.findViewById(R.id.pw_zoomlabel);

		patientView = (LinearLayout) rootView.findViewById(R.id.pw_patient_view);
		
		enhLabel = (TextView) rootView.findViewById(R.id.pw_enhance_enh);
		drLabel = (TextView) rootView.findViewById(R.id.pw_enhance_dr);
		fLabel = (TextView) rootView.findViewById(R.id.pw_enhance_f);
		pwLabel = (TextView) rootView.findViewById(R.id.pw_pwlabel);
		pwGainLabel = (TextView) rootView.findViewById(R.id.pw_pwgainlabel);
	    steerLabel = (TextView) rootView.findViewById(R.id.pw_steer);
	    volumeLabel = (TextView) rootView.findViewById(R.id.pw_volume);
	    angleLabel = (TextView) rootView.findViewById(R.id.pw_angle);

		
		liveLabel = (TextView) rootView.findViewById(R.id.pw_livelabel);
		countLabel = (TextView) rootView.findViewById(R.id.pw_countlabel);
		
		infoView = (LinearLayout) rootView.findViewById(R.id.pw_information);
		
		
		
		// Runs last because the touch listener goes on lineView, which is bound above.
		setupTouch(); 
	}

	public void drawFrame(ScanFrame2 frame)
	{	
		// The named instance is shared with the touch listener, which converts drag points with
		// it.
		this.scanConverter = DscorLayout.getInstance("PW_VIEW_DSCOR");
		
		// the scan area takes the upper 60% of the view
		if(this.scanConverter.setViewSize(rootView.getWidth(),(int)(rootView.getHeight()*0.6f)))
		{
			// Reached only when setViewSize returns true; otherwise the whole frame is skipped.
			// The frame must be an AudioFrame whose header is a DopplerConfig, or the casts below
			// throw ClassCastException.
			this.header = frame.header;
			this.pwData = (AudioFrame)frame;
			imageView.loadScan(frame, 2, mirrored, false);
			
			Matrix matrix = new Matrix();
			// Widens the gray bar 5 times and stretches it 1.5 times, so a 10x256 bar becomes
			// 50x384.
			matrix.postScale(5, 1.5f);			
			Bitmap bitmap = Bitmap.createBitmap(scanConverter.getGrayBar(header),0,0, scanConverter.getGrayBar(header).getWidth(), scanConverter.getGrayBar(header).getHeight(), matrix, true);
			grayBarsView.setImageBitmap(bitmap);
			
        	scaleView.setScaleFactor(scanConverter.getScaleFactor(),false);	        
	        float depthRange[] = new float[1];
	        // A single depth value, picked from the Doppler depth table by the frame's frequency
	        // index, drawn in green on the scale.
	        depthRange[0] = ((DopplerConfig)frame.header).dopplerConfig.depths[((AudioFrame)frame).data.frequency];
	        scaleView.setValues(depthRange, Color.GREEN);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			timeLabel.setText(sdf.format(frame.timestamp));
			gainLabel.setText("GN: " + frame.gain);
			// Shows the depth limit for the frame's depth level.
			zoomLabel.setText("D: " + frame.header.settings.depthLimits[frame.depthLevel]);
			enhLabel.setText("ENH: " + this.pwData.enhLevel);
			drLabel.setText("DR: " + this.pwData.dr);
			fLabel.setText("F: " + ((DopplerConfig)this.pwData.header).dopplerConfig.frequency + " MHz");
			pwGainLabel.setText("GN: " + ((AudioFrame)frame).data.pwGain);
			steerLabel.setText("Steer: " + ((AudioFrame)frame).data.steer);

			// gate samples / sample rate * half the speed of sound (1560 m/s), in mm
			float volume = ((AudioFrame)frame).data.windowLength /(frame.header.settings.getSampleRate(frame.depthLevel)) * 1560.0f / 2.0f * 1000.0f;
			DecimalFormat df = new DecimalFormat("##0.0");
			// Adding 0.5 before the int cast rounds to the nearest mm. For example, a quotient of
			// 2e-5 gives 2e-5*780000 = 15.6, shown as 16mm.
			volumeLabel.setText("Volume: " + (int)(volume+0.5) + "mm");
		    angleLabel.setText("Angle: " + ((AudioFrame)frame).data.angle);
		    lineView.setFrame((AudioFrame)frame,true);
		    motionView.setFrame((AudioFrame)frame, true);
		}
		
	}
	
	/**
	 * Turns BaseViewer's show and hide calls into fades: true fades in, false fades out.
	 */
	protected void onLiveChanged(boolean showInfo)
	{
		super.onLiveChanged(showInfo);
		startFade(showInfo);
	}

	@Override
	public void reset()
	{
		// Stops any running fade and sets full alpha at once, so the labels are fully visible with
		// no hide timer pending.
		super.reset();
		if(fadeThread != null)
		{
			fadeThread.stopFade();
		}
		setTextAlpha(10);
	}
	
	/**
	 * Runs ten ticks of 100 ms, about one second. A fade-in posts steps 1 to 10, and a fade-out
	 * posts 9 down to 0.
	 */
	protected class AlphaFadeThread extends Thread
	{
		boolean fadeIn = false;		
		/**
		 * Volatile because stopFade is called from another thread while run reads the flag.
		 */
		volatile boolean running = true;
		
		public AlphaFadeThread()
		{
			
		}
		
		public void stopFade()
		{
			running = false;
		}
		
		public void setFadeIn(boolean value)
		{
			// Must be set before start, as startFade does.
			fadeIn = value;
		}
		
		public void run()
		{
			int counter = 0;
			
			while(running && counter < 10)
			{				
				try {
					Thread.sleep(100);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				
				counter++;

				// Checked again after the sleep so that a stopped fade posts no further step.
				if(running)
				{
					Message message = new Message();
					message.what = 20004;
					
					if(fadeIn)
					{
						message.obj = counter;
					}
					else
					{
						message.obj = 10 - counter;
					}
					
					messageHandler.sendMessage(message);
				}
			}
		}
	}
	
	protected void startFade(boolean showInfo)
	{
		// The previous fade is stopped first so that two threads never post competing steps.
		if(showInfo)
		{
			if(fadeThread != null)
			{
				fadeThread.stopFade();
			}
			
			fadeThread = new AlphaFadeThread();
			fadeThread.setFadeIn(true);
			fadeThread.start();
		}
		else
		{
			if(fadeThread != null)
			{
				fadeThread.stopFade();
			}
			
			fadeThread = new AlphaFadeThread();
			fadeThread.setFadeIn(false);
			fadeThread.start();
		}
	}
	
	
	
	protected void setupTouch()
	{
		// Being clickable makes the view consume ACTION_DOWN when the listener returns false, so
		// MOVE events keep arriving.
		lineView.setClickable(true);
		
		// dragging on the line view moves the start depth and focus range
		lineView.setOnTouchListener(new View.OnTouchListener()
		{
			private float downX;
			private float downY;
			private boolean dragging = false;
			protected int startDepth;
			protected int startWindow;
			protected int startBandwidth;
			protected int steer;
			
			public boolean onTouch(View v, MotionEvent event)
			{
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:						
						// Takes a snapshot of the processor's current settings and the touch
						// point; every move is measured from these.
						FrameProcessor processor = (FrameProcessor)ProbeManager.getInstance((Context) null).getController();
						startDepth = processor.getBdStartDepth();
						startWindow = processor.getBdWindow();
						startBandwidth = processor.getBdBandwidth();
						steer = processor.getBdSteerIndex();
						downX = event.getX();
						downY = event.getY();
						dragging = true;
						break;
						
					case MotionEvent.ACTION_MOVE:
						float moveX = event.getX();
						float moveY = event.getY();						
						
						DscorLayout dscor = DscorLayout.getInstance("PW_VIEW_DSCOR");
						
						// Both points use the steer index read at the down event, so one mapping
						// holds for the whole drag.
						DscorLayout.Point start = dscor.toImagePoint(new DscorLayout.Point(downX,downY), steer);
						DscorLayout.Point end = dscor.toImagePoint(new DscorLayout.Point(moveX,moveY), steer);
						
						int dx = (int)(end.x - start.x);
						int dy = (int)(end.y - start.y);						
						
						processor = (FrameProcessor)ProbeManager.getInstance((Context) null).getController();
						// Deltas are taken from the down point, not the last move, so they never
						// add up. A start depth of 100 and a dx of 12 give 112 each time the
						// finger reaches the same spot. The bandwidth stays at its down value.
						processor.setStartDepth(startDepth + dx);
						processor.setFocusRange(startWindow + dy, startBandwidth);
						break;	
					
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						dragging = false;
						break;
				}
				
				// Returning false leaves the event to the view itself, so the listener only
				// observes it.
				return false;
			}
		});
	}
}
