/*
 * Swaps full-screen ultrasound viewers in and out of a parent layout and holds the label state
 * they share. switchViewer moves one patient-info view from viewer to viewer. Subclasses fill
 * rootView and the label fields in attachActivity and draw in drawFrame. setInfoVisible, the
 * 5-second HideTimerThread and hideHandler decide when onLiveChanged shows or hides the labels.
 * currentViewer and showPatientInfo are static, so every viewer shares them.
 */
package com.mimero.wirelessusg3;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.probe.ScanFrame2;

public abstract class BaseViewer
{
	protected View rootView;
	protected USScaleView scaleView;
	protected USImageView imageView;
	protected ImageView grayBarsView;
	TextView liveLabel;
	TextView countLabel;
	USBiopsyView biopsyView;
	protected LinearLayout patientView;
	protected LinearLayout infoView;

	
	protected static boolean flipped = false;
	
	protected Activity activity;
	
	protected static BaseViewer currentViewer = null;
	
	
	
	/**
	 * Does nothing when parentView is null or newViewer is already current. newViewer needs
	 * attachActivity first so that its rootView and patientView exist.
	 */
	public static void switchViewer(ViewGroup parentView, BaseViewer newViewer, View patientInfo)
	{
		if(parentView != null && currentViewer != newViewer)
		{
			if(currentViewer != null)
			{
				// The patient-info view must leave the old viewer first, because Android throws
				// when adding a view that still has a parent.
				currentViewer.patientView.removeAllViews();
			}
			
			currentViewer = newViewer;
			
			parentView.removeAllViews();
			// -1, -1 is MATCH_PARENT for width and height, so the viewer fills the parent.
			parentView.addView(newViewer.getRootView(), -1, -1);
			
			currentViewer.patientView.addView(patientInfo);
		}
	}
	
	public static BaseViewer getCurrentViewer()
	{
		return currentViewer;
	}
	
	public void setCounter(int currentFrame, int totalFrames)
	{
		// For example, frame 3 of 120 shows "3/120".
		String tFrameString = currentFrame + "/" + totalFrames;
		countLabel.setText(tFrameString);
	}
	
	public static boolean showPatientInfo = true;
	
	public void attachActivity(Activity activity)
	{
		this.activity = activity;
	}
	
	public abstract void drawFrame(ScanFrame2 frame);
	
	public boolean mirrored = false;
	
	protected boolean paused = false;
	
	boolean tablet = true;
	
	protected boolean infoShown = true;
	
	/**
	 * The no-argument Handler runs messages on the thread that builds the viewer, which must have
	 * a Looper.
	 */
	protected Handler hideHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
		
			super.handleMessage(msg);
				
			switch(msg.what)
			{
			// The timer expired: infoShown goes back to true so a later setInfoVisible(true,
			// false) shows the labels again, and the labels are hidden.
			case 20003:
				infoShown = true;
				onLiveChanged(false);
				break;					
			}
		}
	};
	
	protected void onLiveChanged(boolean showView)
	{
	}
	
	/**
	 * With save=true the labels stay up with no timer. With save=false they are shown only when no
	 * timer is pending (infoShown true), and the timer restarts, so repeated calls keep them up
	 * without replaying the show.
	 */
	public void setInfoVisible(boolean visible, boolean save)
	{
		if(save)
		{
			showPatientInfo = visible;
		}
		
		if(infoView != null)
		{
			if(visible)
			{
				if(save)
				{
					startHideTimer(false);
					infoShown = true;
					onLiveChanged(true);
				}
				else
				{
					if(infoShown)
					{
						onLiveChanged(true);
					}
					
					startHideTimer(true);
				}
			}
			else
			{
				onLiveChanged(false);
			}
		}
	}
	
	
	protected class HideTimerThread extends Thread
	{
		boolean active = true;
		
		public void cancel()
		{
			active = false;
		}
		
		public void run()
		{
			// infoShown stays false while a timer runs. cancel only stops the message; the thread
			// still sleeps its 5 seconds.
			infoShown = false;
			
			try {
				Thread.sleep(5000L);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			if(active)
			{
				Message message = new Message();
				message.what = 20003;
				hideHandler.sendMessage(message);
			}
		}
	};
	
	protected HideTimerThread hideTimer = null;
	
	public void setLiveLabel(int live)
	{
		// Any value other than 1 shows the freeze text.
		if(live == 1)
		{
			String liveString = rootView.getResources().getString(R.string.live);
			liveLabel.setText(liveString);
		}
		else
		{
			String freezeString = rootView.getResources().getString(R.string.freeze);
			liveLabel.setText(freezeString);
		}
	}
	
	public boolean isOverlayEnabled()
	{
		return false;
	}
	
	/**
	 * Stops the hide timer so the labels stay shown while frames are drawn for a video; the
	 * viewers also show their labels at once.
	 */
	public void reset()
	{
		startHideTimer(false);
		infoShown = true;
	}
	
	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}
	
	public void setTablet(boolean tablet)
	{
		this.tablet = tablet;
	}
	
	protected void startHideTimer(boolean show)
	{
		if(show)
		{
			if(hideTimer != null)
			{
				hideTimer.cancel();
			}
			
			hideTimer = new HideTimerThread();			
			hideTimer.start();
		}
		else
		{
			if(hideTimer != null)
			{
				hideTimer.cancel();
				hideTimer = null;
			}
		}
	}
	
	public View getRootView()
	{
		return rootView;
	}
}
