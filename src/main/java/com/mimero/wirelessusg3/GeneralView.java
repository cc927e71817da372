/*
 * Runs the general ultrasound viewer screen. It inflates the screen's layout, draws each scan
 * frame with its scale, gray bar and time, gain and depth labels, and lets the user place and edit
 * measurement marks and text annotations or steer a biopsy guide. getInstance hands out one shared
 * instance, and attachActivity must run on it before drawFrame, setLayers, startMarkCreate or the
 * click handlers, since they use the views found there. Touches on the mark view and the direction
 * and clean buttons share state in markView: primaryMark and primaryGuide hold the item being
 * created, and secondaryMark and secondaryGuide the selected one. The biopsyMode field decides
 * whether the buttons move the biopsy guide or the selected mark's anchor, and FadeThread posts
 * alpha steps to fadeHandler to fade the labels.
 */
package com.mimero.wirelessusg3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.probe.Device;
import com.mimero.probe.DscorLayout;
import com.mimero.probe.DscorLayout.Point;
import com.mimero.probe.Examination;
import com.mimero.probe.ProbeManager;
import com.mimero.probe.ScanFrame2;
import com.mimero.wirelessusg3.ImageLayer.AnchorMarker;
import com.mimero.wirelessusg3.ImageLayer.HitRegion;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GeneralView extends BaseViewer implements View.OnClickListener {

	/**
	 * Created lazily in getInstance under the class lock and then kept in this static field.
	 */
	protected static GeneralView instance = null;

	USMarkView markView;

	TextView biopsyPositionLabel;

	TextView biopsyPositionXLabel;

	TextView biopsyAngleLabel;

	TextView timeLabel;

	TextView gainLabel;

	TextView zoomLabel;

	GestureDetector gestureDetector;

	RelativeLayout fiveButtonsLayout;
	USButton upButton;
	USButton leftButton;
	ImageButton sureButton;
	USButton rightButton;
	USButton downButton;
	USButton outLeftButton;
	USButton outRightButton;
	ImageButton cleanButton;

	/**
	 * Pixel length of 10 mm on this display, set in attachActivity. Seven tenths of it is the
	 * up-left finger offset used when touching or dragging marks.
	 */
	public static float unitSize;

	/**
	 * While true, the direction buttons move the biopsy guide and touches on the mark view go to
	 * ignoreTouch. While false, both edit marks.
	 */
	boolean biopsyMode = false;

	/**
	 * Set when a highlighted mark is selected or dragged. It is cleared together with
	 * markView.flagged when that mark is deleted, when marks are cleared, or when setLiveLabel
	 * gets state 1.
	 */
	boolean markPending = false;

	EditText annotateEdit;

	/**
	 * Taken from the header of every frame passed to drawFrame, including frames the layout
	 * rejects.
	 */
	String modelCode;

	public static synchronized GeneralView getInstance() {
		if (instance == null)
			instance = new GeneralView();
		return instance;
	}

	protected GeneralView() {

	}

	protected void setLabelAlpha(int alpha) {
		// alpha is a step from 0 to 10, scaled to 0..255 with integer math: step 5 gives 127 and
		// step 10 gives 255.
		int a = 255 * alpha / 10;
		timeLabel.setTextColor(Color.argb(a, 255, 255, 255));
		gainLabel.setTextColor(Color.argb(a, 255, 255, 255));
		zoomLabel.setTextColor(Color.argb(a, 255, 255, 255));
		// Patient labels follow the fade only while showPatientInfo is set. Otherwise they are
		// forced fully transparent, so a fade-in never reveals them.
		if (patientView != null) {
			if (showPatientInfo) {
				TextView t = (TextView) patientView.findViewById(R.id.patient_id_label);
				// Only the ID label is checked for null, and the other three lookups are used
				// without a check.
				if (t != null) {
					t.setTextColor(Color.argb(a, 255, 255, 255));
					t = (TextView) patientView.findViewById(R.id.patient_name_label);
					t.setTextColor(Color.argb(a, 255, 255, 255));
					t = (TextView) patientView.findViewById(R.id.patient_sex_label);
					t.setTextColor(Color.argb(a, 255, 255, 255));
					t = (TextView) patientView.findViewById(R.id.patient_age_label);
					t.setTextColor(Color.argb(a, 255, 255, 255));
				}
			} else {
				TextView t = (TextView) patientView.findViewById(R.id.patient_id_label);
				if (t != null) {
					t.setTextColor(Color.argb(0, 255, 255, 255));
					t = (TextView) patientView.findViewById(R.id.patient_name_label);
					t.setTextColor(Color.argb(0, 255, 255, 255));
					t = (TextView) patientView.findViewById(R.id.patient_sex_label);
					t.setTextColor(Color.argb(0, 255, 255, 255));
					t = (TextView) patientView.findViewById(R.id.patient_age_label);
					t.setTextColor(Color.argb(0, 255, 255, 255));
				}
			}
		}
	}

	protected void startFade(boolean show) {

		// Both branches stop the previous thread before starting a new one, so two threads do not
		// post alpha steps at the same time. A fresh FadeThread is needed each time because a
		// Thread can be started only once.
		if (show) {
			if (fadeThread != null) {
				fadeThread.stopFade();
			}
			fadeThread = new FadeThread();
			fadeThread.setFadeIn(true);
			fadeThread.start();
		} else {
			if (fadeThread != null) {
				fadeThread.stopFade();
			}
			fadeThread = new FadeThread();
			fadeThread.setFadeIn(false);
			fadeThread.start();
		}
	}

	@SuppressLint("HandlerLeak")
	protected Handler fadeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 20004 is the what code that FadeThread posts, and obj carries the alpha step from 0
			// to 10.
			case 20004:
				setLabelAlpha(((Integer) msg.obj).intValue());
				break;
			}
		}
	};

	// Posts ten alpha steps, 100 ms apart, to fade the labels in or out
	protected class FadeThread extends Thread {
		boolean fadeIn = false;
		volatile boolean running = true;

		public void stopFade() {
			running = false;
		}

		public void setFadeIn(boolean fadeIn) {
			this.fadeIn = fadeIn;
		}

		@Override
		public void run() {
			int i = 0;
			// A fade-in posts steps 1 to 10 and a fade-out posts 9 down to 0, one every 100 ms, so
			// a full fade takes about a second. For example, the third step of a fade-out sends 7.
			while (running && i < 10) {

				try {
					sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				++i;

				// running is checked again after the sleep, so a thread stopped during its sleep
				// posts no further step.
				if (running) {
					Message m = new Message();
					m.what = 20004;
					if (fadeIn)
						m.obj = i;
					else
						m.obj = 10 - i;
					fadeHandler.sendMessage(m);
				}
			}

		}
	}

	protected FadeThread fadeThread = null;

	@Override
	public void attachActivity(Activity act) {
		super.attachActivity(act);

		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated without a parent. Every lookup below assumes the id exists in general_viewer,
		// and a wrong cast or a missing id fails later when the field is used.
		rootView = inflater.inflate(R.layout.general_viewer, null);

		scaleView = (USScaleView) rootView.findViewById(R.id.general_scale);
		imageView = (USImageView) rootView.findViewById(R.id.general_image);
		grayBarsView = (ImageView) rootView.findViewById(R.id.general_grayBars);
		timeLabel = (TextView) rootView.findViewById(R.id.general_timelabel);
		gainLabel = (TextView) rootView.findViewById(R.id.general_gainlabel);
		zoomLabel = (TextView) rootView.findViewById(R.id.general_zoomlabel);
		patientView = (LinearLayout) rootView.findViewById(R.id.general_patient_view);
		liveLabel = (TextView) rootView.findViewById(R.id.general_live_label);
		countLabel = (TextView) rootView.findViewById(R.id.general_count_label);

		markView = (USMarkView) rootView.findViewById(R.id.mark_view);

		biopsyView = (USBiopsyView) rootView.findViewById(R.id.general_biopsy);
		biopsyPositionLabel = (TextView) rootView.findViewById(R.id.general_biopsy_position_label);
		biopsyPositionXLabel = (TextView) rootView.findViewById(R.id.general_biopsy_position_x_label);
		biopsyAngleLabel = (TextView) rootView.findViewById(R.id.general_biopsy_angel_label);

		fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.general_fivebuttons_layout);
		upButton = (USButton) rootView.findViewById(R.id.general_btn_up);
		leftButton = (USButton) rootView.findViewById(R.id.general_btn_left);
		sureButton = (ImageButton) rootView.findViewById(R.id.general_btn_sure);
		rightButton = (USButton) rootView.findViewById(R.id.general_btn_right);
		downButton = (USButton) rootView.findViewById(R.id.general_btn_down);
		outLeftButton = (USButton) rootView.findViewById(R.id.general_btn_out_left);
		outRightButton = (USButton) rootView.findViewById(R.id.general_btn_out_right);
		cleanButton = (ImageButton) rootView.findViewById(R.id.general_clean);
		annotateEdit = (EditText) rootView.findViewById(R.id.general_annote_editext);
		infoView = (LinearLayout) rootView.findViewById(R.id.general_information);
		// For example, at an xdpi of 160 this gives 10 × 160 / 25.4, about 63 px.
		unitSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, act.getResources().getDisplayMetrics());

		// bindClicks and initTouch must run after the lookups above, because they read the button
		// and root view fields.
		bindClicks();
		initTouch();

		// setLabelAlpha(0) also makes the time, gain and zoom labels transparent, not just the
		// patient labels.
		if (!showPatientInfo) {
			setLabelAlpha(0);
		}

		// Read once at attach time. The keyboard check below compares the visible window frame
		// against this height.
		screenHeight = act.getWindowManager().getDefaultDisplay().getHeight();
		keyboardVisible = false;
		// Moves the annotation editor out of the way when the soft keyboard shows or hides
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				// height is the part of the screen outside the visible frame. For example, a 1920
				// px screen with a 1100 px visible frame gives 820, which is above 640, so the
				// keyboard counts as shown.
				int height = (int) (screenHeight - (r.bottom - r.top));
				boolean displayed = (height > screenHeight / 3.0f);

				// Only a change between shown and hidden moves the editor, so repeated layout
				// passes leave it alone.
				if (keyboardVisible && !displayed || !keyboardVisible && displayed) {
					keyboardVisible = displayed;
					if (markView.secondaryGuide != null) {
						HitRegion region = markView.secondaryGuide.getBounds();
						// When the keyboard hides, the editor goes back to the selected
						// annotation's bounds. When it shows, the editor is lifted only if the
						// annotation's top lies within 80 px of the visible bottom, and it is then
						// placed 150 px above that bottom.
						if (!displayed) {
							annotateEdit.setX(region.left);
							annotateEdit.setY(region.top);
						} else {
							if (region.top > (r.bottom - r.top - 80)) {
								annotateEdit.setY(screenHeight - height - 150);
							}
						}
					}
				}
			}

		};
		act.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * GestureListener sends its horizontal swipe messages, 8193 and 8194, to this handler. With no
	 * handler set, horizontal swipes do nothing.
	 */
	public void setParentHandler(Handler hd) {
		this.parentHandler = hd;
	}

	protected float screenHeight;
	protected boolean keyboardVisible;
	protected ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	protected Handler parentHandler;

	Examination scanInfo;
	DscorLayout dscor;
	ScanFrame2 currentFrame;

	@Override
	public void drawFrame(ScanFrame2 frame) {
		// updateScale and startMarkCreate fetch the same named layout, so the scale factor and
		// frame set here are shared with them.
		dscor = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
		// Everything here is skipped when setViewSize returns false, so currentFrame, scale and
		// labels keep the previous frame. modelCode is still updated below.
		if (dscor.setViewSize(rootView.getWidth(), rootView.getHeight())) {
			// The frame is stored only when setViewSize accepts the current root size.
			// startMarkCreate reads currentFrame, which stays null until a frame has been
			// accepted.
			currentFrame = frame;
			scanInfo = frame.header;
			// updateScale reads the scale factor from dscor, so it must run after setViewSize.
			updateScale(frame);
			imageView.loadScan(frame, 0, this.mirrored, this.flipped);

			Matrix matrix = new Matrix();
			// The gray bar is stretched 5 times in width and 1.5 times in height, with filtering.
			matrix.postScale(5f, 1.5f);
			Bitmap grayBar = Bitmap.createBitmap(dscor.getGrayBar(scanInfo), 0, 0, dscor.getGrayBar(scanInfo).getWidth(), dscor.getGrayBar(scanInfo).getHeight(), matrix, true);
			grayBarsView.setImageBitmap(grayBar);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The format gives text such as "2020-01-31 14:05:09", using the device's default time
			// zone.
			timeLabel.setText(sdf.format(frame.timestamp));
			gainLabel.setText("GN: " + frame.gain + "dB");
			// depthLevel is used as an index into settings.depthLimits, so it must be a valid index.
			zoomLabel.setText("D: " + frame.header.settings.depthLimits[frame.depthLevel] + "mm");

			if (biopsyView != null) {
				biopsyView.update(frame);
			}
		}

		modelCode = frame.header.getModelCode();
	}

	@SuppressLint("ClickableViewAccessibility")
	public void startMarkCreate(final Overlay mark) {
		// Creating any mark leaves biopsy mode and hides its labels and button panel first.
		if (biopsyMode) {
			biopsyMode = false;
			biopsyAngleLabel.setVisibility(View.INVISIBLE);
			biopsyPositionLabel.setVisibility(View.INVISIBLE);
			biopsyPositionXLabel.setVisibility(View.INVISIBLE);
			setPanelVisible(false);
		}
		if (markView != null) {
			// A text annotation that is still being placed blocks any new mark. A selected
			// annotation is saved first so that its edited text is kept.
			if (markView.primaryGuide != null) {
				Log.d("TTT", "Finish Annotate Creating first.");
			} else {
				if (markView.secondaryGuide != null) {
					saveAnnotation();
				}
				if (markView.primaryMark != null) {
					Log.d("TTT", "Finish Measure Creating first.");
				} else if (mark.getType() == 1 && markView.overlay.getCount(1) >= 4) {
					Log.d("TTT", "Too much Measuring.");
					Toast.makeText(activity, activity.getString(R.string.measure_max), Toast.LENGTH_LONG).show();
				} else {
					// A new highlighted measurement replaces the flagged active layer, so only one
					// of them exists at a time.
					if (mark.getType() == 1 && markView.flagged
							&& ((ImageLayer) mark).isHighlighted()) {
						markView.overlay.remove(markView.overlay.getActiveLayer());
						markView.flagged = false;
						markPending = false;
					}
					markView.overlay.clear();
					markView.overlay.add(mark);
					if (mark.getType() == 1) {
						markView.primaryMark = (ImageLayer) mark;
						// The shared layout is pointed at the last accepted frame, so the new mark
						// takes that frame's scale factor.
						DscorLayout layout = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
						layout.setFrame(currentFrame);
						float scale = layout.getScaleFactor();
						markView.primaryMark.setScale(scale);
						// Marks are highlighted only when tablet is false. Highlighted marks are
						// drawn freehand and closed when the finger lifts.
						markView.primaryMark.setHighlighted(!tablet);
						// Highlighted marks use bitmap 4, other marks their layer id, with the
						// two images differing only in the boolean argument.
						if (markView.primaryMark.isHighlighted()) {
							markView.flagged = true;
							Bitmap markerBmp = markView.loadMarkBitmap(4, false);
							Bitmap highlightBmp = markView.loadMarkBitmap(4, true);
							markView.primaryMark.setImages(markerBmp, highlightBmp);
						} else {
							Bitmap markerBmp = markView
									.loadMarkBitmap(markView.primaryMark.getLayerId(), false);
							Bitmap highlightBmp = markView
									.loadMarkBitmap(markView.primaryMark.getLayerId(), true);
							markView.primaryMark.setImages(markerBmp, highlightBmp);
						}

						markView.secondaryMark = null;
					} else if (mark.getType() == 2) {
						// A new text annotation stays hidden until the first touch gives it
						// bounds.
						markView.primaryGuide = (TextAnnotation) mark;
						markView.primaryGuide.hide();
						markView.secondaryGuide = null;
					}
				markView.invalidate();
				markView.setClickable(true);
				// A new listener replaces the old one each time a mark starts, so startY belongs
				// to the listener in use.
				markView.setOnTouchListener(new View.OnTouchListener() {

					// Y of the last ACTION_DOWN. A move drags the selected anchor only once the
					// finger has moved more than 10 px vertically from here.
					float startY;

					// Used in biopsy mode. It returns false and changes nothing.
					protected boolean ignoreTouch(View v, MotionEvent event) {
						return false;
					}

					protected boolean editTouch(View v, MotionEvent event) {
						Log.d("tttt", "editMeasure: ");
						float pX = event.getX(), pY = event.getY();
						Point location = new Point(pX, pY);
						// Touch point shifted up-left so the finger does not hide the mark
						Point actionLocation = new Point((float) (pX - unitSize * 0.7), (float) (pY - unitSize * 0.7));
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								dragging = true;
								startY = event.getY();
								if (markView.primaryGuide != null && !markView.primaryGuide.isComplete()) {
									// The touch point is clamped so the editor box fits inside the
									// root view: at most one editor height from the bottom, and
									// one editor width plus 80 px from the right. For example,
									// with a 1080 px root and a 400 px editor, pX is capped at
									// 600.
									if (pY > rootView.getHeight() - annotateEdit.getHeight())
										pY = rootView.getHeight() - annotateEdit.getHeight();
									if (pX > rootView.getWidth() - annotateEdit.getWidth() - 80)
										pX = rootView.getWidth() - annotateEdit.getWidth() - 80;

									// The annotation box is as wide as the editor and 50 px tall,
									// with its top-left at the clamped point.
									HitRegion region = new HitRegion(pX, pY, annotateEdit.getWidth(), 50);
									markView.primaryGuide.setBounds(region);
									markView.invalidate();

									// Once the bounds complete the annotation, it becomes the
									// selected annotation, so later touches edit it instead of
									// placing it again.
									if (markView.primaryGuide.isComplete()) {
										markView.secondaryGuide = markView.primaryGuide;
										markView.primaryGuide = null;
									}
								} else if (markView.primaryMark != null && !markView.primaryMark.isComplete()) {
									// A highlighted mark takes the raw touch point and completes
									// on ACTION_UP. Other marks take the offset point and may
									// complete here, after which primaryMark is cleared.
									if (markView.primaryMark.isHighlighted()) {
										markView.primaryMark.handleTouch(location);
									} else {
										markView.primaryMark.handleTouch(actionLocation);
										markView.invalidate();

										if (markView.primaryMark.isComplete()) {
											markView.primaryMark = null;
										}

										Overlay l = markView.overlay.hitTest(actionLocation);
										if (l != null && l.getType() == 1) {
											markView.secondaryMark = (ImageLayer) l;
										}
									}
								} else {
									// No creation is in progress, so the touch selects whatever
									// item is hit. A measurement also schedules a delayed anchor
									// move, and an annotation saves the previous one before it is
									// selected.
									markView.overlay.clear();
									markView.secondaryMark = null;
									Overlay l = markView.overlay.hitTest(location);
									if (l != null) {
										if (l.getType() == 1) {
											markView.secondaryMark = (ImageLayer) l;
											scheduleMove(pX, pY);
										} else if (l.getType() == 2) {
											saveAnnotation();
											markView.secondaryGuide = (TextAnnotation) l;
										}
									} else {
										// A tap that misses every item but lies within 20 px of
										// one of the pending area mark's points hit-tests a point
										// 5 px inside its region's top-left corner instead.
										if (markPending) {
											AreaMeasurement amarker = (AreaMeasurement) markView.overlay.getActiveLayer();
											if (amarker != null && isNearAnnotation(amarker.getPoints(), location)) {
												System.out.println("hhhhhhhhhh------->");
												Point point = new Point(amarker.getRegion().left + 5, amarker.getRegion().top + 5);
												markView.overlay.hitTest(point);
											}
										}
										markView.secondaryMark = null;
										saveAnnotation();
									}
								}
								// The clean button is set 40 px in from the right edge and 10 px
								// below the top of the selected mark's region. For example, a
								// region with left 100 and width 300 gives x = 360.
								if (markView.secondaryMark != null) {
									if (markView.secondaryMark.isSelected()) {
										cleanButton.setX(markView.secondaryMark.getRegion().left
												+ markView.secondaryMark.getRegion().width - 40);
										cleanButton.setY(markView.secondaryMark.getRegion().top + 10);
										cleanButton.setVisibility(View.VISIBLE);
										if (markView.secondaryMark.isHighlighted())
											markPending = true;
									}
								} else if (markView.secondaryGuide != null) {
									cleanButton.setX(markView.secondaryGuide.getBounds().left
											+ markView.secondaryGuide.getBounds().width);
									cleanButton.setY(markView.secondaryGuide.getBounds().top);
									cleanButton.setVisibility(View.VISIBLE);
								} else {
									cleanButton.setVisibility(View.INVISIBLE);
								}
								markView.invalidate();
								// With no selected measurement, the panel hides and the mark view
								// stops being clickable. It stays clickable only while a mark is
								// being created, unless that mark is highlighted and already
								// closed.
								if (markView.secondaryMark == null) {
									setPanelVisible(false);
									if (markView.primaryMark != null) {
										if (markView.primaryMark.isHighlighted()
												&& ((AreaMeasurement) markView.primaryMark).isClosed()) {
											markView.setClickable(false);
										}
									} else
										markView.setClickable(false);
								} else {
									markView.setClickable(true);
									if (markView.secondaryMark.getMarker() != null) {
										setPanelVisible(true);
									}
								}
								// The editor is placed over the selected annotation with the same
								// width. Null or empty text shows the "ANNOTATE" hint instead of
								// text.
								if (markView.secondaryGuide != null) {
									HitRegion region = markView.secondaryGuide.getBounds();
									annotateEdit.setX(region.left);
									annotateEdit.setY(region.top);
									annotateEdit.setWidth((int) region.width);

									String txt = markView.secondaryGuide.getText();
									if (txt == null)
										annotateEdit.setHint("ANNOTATE");
									else
										if (txt.length() <= 0)
											annotateEdit.setHint("ANNOTATE");
										else
											annotateEdit.setText(txt);
									annotateEdit.setVisibility(View.VISIBLE);
								}
								break;
							case MotionEvent.ACTION_MOVE:
								// Dragging a highlighted mark feeds every move point into it and
								// marks it as pending.
								if (markView.primaryMark != null && markView.primaryMark.isHighlighted()) {
									Point currLocation = new Point(event.getX(), event.getY());
									markView.primaryMark.handleTouch(currLocation);
									markView.invalidate();
									markPending = true;
								} else if (markView.secondaryMark != null) {
									if (markView.secondaryMark.getMarker() != null) {
										// Once the 10 px vertical threshold is passed, dragging is
										// cleared so that the delayed move from scheduleMove does
										// nothing, and the anchor follows the offset finger
										// position.
										if (Math.abs(startY - event.getY()) > 10) {
											dragging = false;
											Log.d("tttt", "editMeasure: " + (startY - event.getY()));
											markView.secondaryMark.getMarker().anchorX = (float) (event.getX() - unitSize * 0.7);
											markView.secondaryMark.getMarker().anchorY = (float) (event.getY() - unitSize * 0.7);
											markView.invalidate();
										}
									}
								}
								break;
							case MotionEvent.ACTION_UP:
								// Lifting the finger adds the last point and closes the area,
								// which ends its creation.
								if (markView.primaryMark != null && markView.primaryMark.isHighlighted()) {
									Point currLocation = new Point(event.getX(), event.getY());
									markView.primaryMark.handleTouch(currLocation);
									((AreaMeasurement) markView.primaryMark).close();
									markView.primaryMark = null;
								}
								dragging = false;
								break;
						}
						return false;
					}

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The soft keyboard is hidden on every touch of the mark view, in biopsy
						// mode as well.
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(annotateEdit.getWindowToken(), 0);
						if (biopsyMode) {
							return ignoreTouch(v, event);
						} else {
							return editTouch(v, event);
						}
					}
				});
				}
			}
		}
	}

	// After a short delay, moves the selected mark's anchor to the touch point if the finger is still down
	private void scheduleMove(final float pX, final float pY) {
		// Runs on the UI thread, which also writes dragging and the anchor.
		markView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// dragging is still true only if the finger has neither lifted nor passed the 10
				// px move threshold within the 300 ms delay.
				if (dragging) {
					if (markView.secondaryMark != null) {
						if (markView.secondaryMark.getMarker() != null) {
							markView.secondaryMark.getMarker().anchorX = (float) (pX - unitSize * 0.7);
							markView.secondaryMark.getMarker().anchorY = (float) (pY - unitSize * 0.7);
							markView.invalidate();
						}
					}
				}
			}
		}, 300);
	}

	/**
	 * Shared between the touch listener, which sets and clears it, and scheduleMove's delayed
	 * runnable, which reads it.
	 */
	boolean dragging = false;

	// True when location lies within 20 px of one of the given points
	private boolean isNearAnnotation(ArrayList<Point> arr, Point location) {
		float distance;
		// minDistance starts above the 50 px cap, and the method returns at the first point closer
		// than 20 px. An empty list gives false. For example, points at 30 px and then 15 px
		// return true at the second point.
		float minDistance = 10000;
		for (int i = 0; i < arr.size(); i++) {
			Point p = arr.get(i);
			distance = (float) Math.sqrt((p.x - location.x) * (p.x - location.x) + (p.y - location.y) * (p.y - location.y));
			if (distance < 50 && distance < minDistance) {
				minDistance = distance;
			}
			if (minDistance < 20) {
				return true;
			}
		}
		return false;
	}

	protected boolean stateLocked = false;

	public void setBiopsyMode(int mode) {
		if (biopsyView != null) {
			biopsyView.setBiopsy(mode);
			// Mode 1 hides the outer buttons and mode 2 shows them. Any other mode still goes to
			// biopsyView and refreshes the labels, and leaves biopsy mode.
			if (mode == 1) {
				outLeftButton.setVisibility(View.INVISIBLE);
				outRightButton.setVisibility(View.INVISIBLE);
				biopsyMode = true;
			} else if (mode == 2) {
				outLeftButton.setVisibility(View.VISIBLE);
				outRightButton.setVisibility(View.VISIBLE);
				biopsyMode = true;
			} else {
				biopsyMode = false;
			}
			updateBiopsyLabels();
		}
	}

	/**
	 * Only forwards to biopsyView and does nothing when there is none.
	 */
	public void setBiopsyRight(boolean isRight) {
		if (biopsyView != null) {
			biopsyView.setBiopsyR(isRight);
		}
	}

	@Override
	public void setLiveLabel(int liveState) {
		super.setLiveLabel(liveState);
		// State 1 clears the highlight flags. Any other state leaves biopsy mode and hides its
		// labels and panel, provided a biopsy view exists.
		if (liveState == 1) {
			if (markView != null) {
				markView.flagged = false;
				markPending = false;
			}
		} else {
			if (biopsyView != null) {
				biopsyMode = false;
				biopsyAngleLabel.setVisibility(View.INVISIBLE);
				biopsyPositionLabel.setVisibility(View.INVISIBLE);
				biopsyPositionXLabel.setVisibility(View.INVISIBLE);
				setPanelVisible(false);
			}
		}
	}

	/**
	 * Any open annotation text is saved into its guide and the editor is hidden after the overlay
	 * is reset.
	 */
	public void clearMarks() {
		if (markView.overlay != null) {
			markView.overlay.reset();
			saveAnnotation();
			markView.invalidate();
			markView.flagged = false;
			markPending = false;
		}
	}

	@Override
	protected void onLiveChanged(boolean show) {
		super.onLiveChanged(show);
		// Showing fades the labels in, and hiding fades them out.
		startFade(show);

	}

	@Override
	public void reset() {
		super.reset();
		if (fadeThread != null)
			fadeThread.stopFade();
		// Labels return to full alpha, but patient labels stay transparent while showPatientInfo
		// is off.
		setLabelAlpha(10);
	}

	public void setLayers(LayerManager overlay) {
		// For example, a width of 1080 puts the panel's left edge at 660 when tablet is false and
		// at 640 otherwise.
		int width = markView.getWidth();
		int height = markView.getHeight();
		// Panel bounds are right-aligned with a 20 px margin. For example, a width of 1080 gives a
		// left edge of 640 (400 wide, y 300) in highlight mode (phones, where MainActivity sets
		// tablet false), or 620 (420 wide, y 500) otherwise.
		if (!tablet)
			CompositeMeasurement.setLayoutBounds(new HitRegion(width - 20 - 400, 300, 400, 160));
		else
			CompositeMeasurement.setLayoutBounds(new HitRegion(width - 20 - 420, 500, 420, 160));
		markView.setOverlay(overlay);
		// In biopsy mode the panel stays visible, because it holds the biopsy guide buttons.
		if (!biopsyMode) {
			setPanelVisible(false);
		}
		cleanButton.setVisibility(View.INVISIBLE);
		annotateEdit.setVisibility(View.INVISIBLE);
	}

	protected void updateScale(ScanFrame2 frame) {
		dscor = DscorLayout.getInstance("GENERAL_VIEW_DSCOR");
		// The frame parameter is not read. The scale comes from the shared layout, and setRevert
		// follows flipped.
		scaleView.setScale(dscor.getScaleFactor());
		scaleView.setRevert(flipped);
	}

	protected void initTouch() {
		gestureDetector = new GestureDetector(this.activity, new GestureListener());
		rootView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true claims the whole gesture, so the detector also receives the later
				// move and up events it needs to report a fling.
				gestureDetector.onTouchEvent(event);
				rootView.setFocusable(true);
				rootView.setFocusableInTouchMode(true);
				rootView.requestFocus();
				return true;
			}
		});
		rootView.setClickable(true);
		rootView.setLongClickable(true);
	}

	protected class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Both deltas are start minus end, so a positive x is a leftward swipe and a positive
			// y an upward one. For example, 500 to 200 on x gives 300, which is a left swipe.
			float x = e1.getX() - e2.getX();
			float y = e1.getY() - e2.getY();

			float x_abs = Math.abs(x);
			float y_abs = Math.abs(y);

			Device controller = ProbeManager.getInstance(activity).getController();

			// The larger movement decides the axis, and a tie counts as vertical.
			if (x_abs > y_abs) {
				// Horizontal swipe switches views while the probe is frozen
				if (controller != null && !controller.isLive())
					if (parentHandler != null) {
						// A leftward swipe sends 8193 and a rightward swipe sends 8194.
						if (x > 0) {
							Message msg = new Message();
							msg.what = 8193;
							parentHandler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 8194;
							parentHandler.sendMessage(msg);
						}
					}
			} else {
				// Vertical swipes act only while the controller is live. An upward swipe closes in
				// flipped mode and resets otherwise; a downward swipe does the reverse.
				if (controller != null && controller.isLive()) {
					if (y > 0) {
						// Both vertical directions first call setInfoVisible(true, false) when
						// patient info is hidden.
						if (!showPatientInfo) {
							setInfoVisible(true, false);
						}
						if (flipped) {
							controller.onClose();
						} else {
							controller.onReset();
						}
					} else {
						if (!showPatientInfo) {
							setInfoVisible(true, false);
						}
						if (flipped) {
							controller.onReset();
						} else {
							controller.onClose();
						}
					}
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * The button panel and the count label are shown one at a time. Hiding the panel also hides
	 * the outer buttons, which only setBiopsyMode(2) shows again.
	 */
	protected void setPanelVisible(boolean visible) {
		if (visible) {
			fiveButtonsLayout.setVisibility(View.VISIBLE);
			countLabel.setVisibility(View.INVISIBLE);
		} else {
			fiveButtonsLayout.setVisibility(View.INVISIBLE);
			countLabel.setVisibility(View.VISIBLE);
			outLeftButton.setVisibility(View.INVISIBLE);
			outRightButton.setVisibility(View.INVISIBLE);
		}
	}

	protected void bindClicks() {
		upButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		downButton.setOnClickListener(this);
		cleanButton.setOnClickListener(this);
		outLeftButton.setOnClickListener(this);
		outRightButton.setOnClickListener(this);
	}

	protected void saveAnnotation() {
		// Copies the editor's text, size and text size into the selected annotation, then
		// deselects it and hides the editor and clean button. It does nothing when no annotation
		// is selected.
		if (markView.secondaryGuide != null) {
			String c = annotateEdit.getText().toString();

			markView.secondaryGuide.setText(c);
			int w = annotateEdit.getWidth();
			int h = annotateEdit.getHeight();

			HitRegion region = markView.secondaryGuide.getBounds();

			// The region returned by getBounds is changed and then set back, so the annotation
			// takes the editor's current width and height.
			region.width = w;
			region.height = h;
			markView.secondaryGuide.setBounds(region);

			float size = annotateEdit.getTextSize();
			markView.secondaryGuide.setSize(size);

			markView.secondaryGuide = null;
			annotateEdit.setText("");

			annotateEdit.setVisibility(View.INVISIBLE);
			cleanButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean isOverlayEnabled() {
		return true;
	}

	protected void updateBiopsyLabels() {
		// Values are shown with one decimal place, for example 3.14159 becomes "3.1". The angle is
		// printed without this format.
		DecimalFormat df = new DecimalFormat("##0.0");
		// The type is read from static fields of USBiopsyView: type 1 shows position and angle,
		// type 2 shows PositionY, PositionX and radius, and any other type hides the labels and
		// panel.
		if (USBiopsyView.biopsyType == 1) {
			biopsyPositionLabel.setText("Position: "
					+ df.format(USBiopsyView.lineParams.position) + "mm");
			biopsyAngleLabel.setText("Angle: " + USBiopsyView.lineParams.angle + "D");
			biopsyPositionLabel.setVisibility(View.VISIBLE);
			biopsyPositionXLabel.setVisibility(View.INVISIBLE);
			biopsyAngleLabel.setVisibility(View.VISIBLE);
			biopsyAngleLabel.invalidate();
			setPanelVisible(true);
		} else if (USBiopsyView.biopsyType == 2) {
			biopsyPositionLabel.setText("PositionY: "
					+ df.format(USBiopsyView.circleParams.positionY) + "mm");
			biopsyPositionXLabel.setText("PositionX: "
					+ df.format(USBiopsyView.circleParams.positionX) + "mm");
			biopsyAngleLabel.setText("Radius: "
					+ df.format(USBiopsyView.circleParams.radius) + "mm");
			biopsyPositionLabel.setVisibility(View.VISIBLE);
			biopsyPositionXLabel.setVisibility(View.VISIBLE);
			biopsyAngleLabel.setVisibility(View.VISIBLE);
			setPanelVisible(true);
		} else {
			biopsyPositionLabel.setVisibility(View.INVISIBLE);
			biopsyPositionXLabel.setVisibility(View.INVISIBLE);
			biopsyAngleLabel.setVisibility(View.INVISIBLE);
			setPanelVisible(false);
		}
	}

	public void setRevert(boolean revert) {
		if (biopsyView != null) {
			biopsyView.setRevert(revert);
		}
	}

	@Override
	public void onClick(View v) {
		// In biopsy mode each button passes a move code to biopsyView and then refreshes the
		// labels. The enhance_ ids are handled the same way as the general_ ids.
		if (biopsyMode) {
			switch (v.getId()) {
				case R.id.general_btn_up:
				case R.id.enhance_btn_up:
					biopsyView.move(0);
					updateBiopsyLabels();
					break;
				case R.id.general_btn_left:
				case R.id.enhance_btn_left:
					// For type 2, left and right use codes 5 and 4. Otherwise they use 2 and 3,
					// and the outer buttons use those same two codes swapped: out-left 3,
					// out-right 2.
					if (USBiopsyView.biopsyType == 2) {
						biopsyView.move(5);
						updateBiopsyLabels();
					} else {
						biopsyView.move(2);
						updateBiopsyLabels();
					}
					break;
				case R.id.general_btn_sure:
				case R.id.enhance_btn_sure:
					// The sure button only leaves biopsy mode and hides its labels and panel.
					biopsyMode = false;
					biopsyAngleLabel.setVisibility(View.INVISIBLE);
					biopsyPositionLabel.setVisibility(View.INVISIBLE);
					biopsyPositionXLabel.setVisibility(View.INVISIBLE);
					setPanelVisible(false);
					break;
				case R.id.general_btn_right:
				case R.id.enhance_btn_right:
					if (USBiopsyView.biopsyType == 2) {
						biopsyView.move(4);
						updateBiopsyLabels();
					} else {
						biopsyView.move(3);
						updateBiopsyLabels();
					}
					break;
				case R.id.general_btn_down:
				case R.id.enhance_btn_down:
					biopsyView.move(1);
					updateBiopsyLabels();
					break;
				case R.id.general_btn_out_left:
				case R.id.enhance_btn_out_left:
					biopsyView.move(3);
					updateBiopsyLabels();
					break;
				case R.id.general_btn_out_right:
				case R.id.enhance_btn_out_right:
					biopsyView.move(2);
					updateBiopsyLabels();
					break;
			}
		} else if (!biopsyMode) {
			AnchorMarker anchor;
			switch (v.getId()) {
				case R.id.general_btn_up:
				case R.id.enhance_btn_up:
					if (markView.secondaryMark != null) {
						anchor = markView.secondaryMark.getMarker();
						if (anchor != null) {
							// Each press moves the selected mark's anchor by 2 px. With no
							// selection or no anchor, the press does nothing.
							anchor.anchorY -= 2;
							markView.invalidate();
						}

					}
					break;
				case R.id.general_btn_left:
				case R.id.enhance_btn_left:
					if (markView.secondaryMark != null) {
						anchor = markView.secondaryMark.getMarker();
						if (anchor != null) {
							anchor.anchorX -= 2;
							markView.invalidate();
						}
					}
					break;
				case R.id.general_btn_right:
				case R.id.enhance_btn_right:
					if (markView.secondaryMark != null) {
						anchor = markView.secondaryMark.getMarker();
						if (anchor != null) {
							anchor.anchorX += 2;
							markView.invalidate();
						}
					}
					break;
				case R.id.general_btn_down:
				case R.id.enhance_btn_down:
					if (markView.secondaryMark != null) {
						anchor = markView.secondaryMark.getMarker();
						if (anchor != null) {
							anchor.anchorY += 2;
							markView.invalidate();
						}
					}
					break;
				case R.id.general_btn_sure:
				case R.id.enhance_btn_sure:
					// Clears the selected measurement, deselects it and hides the panel.
					if (markView.secondaryMark != null) {
						markView.secondaryMark.clear();
						markView.secondaryMark = null;
						setPanelVisible(false);
						markView.invalidate();
					}
					break;
				case R.id.general_clean:
				case R.id.enhance_clean:
					// A selected measurement is removed first. Only when none is selected is the
					// selected annotation removed, with its editor reset to the hint.
					if (markView.secondaryMark != null) {
						markView.overlay.remove(markView.secondaryMark);
						cleanButton.setVisibility(View.INVISIBLE);
						markView.invalidate();
						fiveButtonsLayout.setVisibility(View.INVISIBLE);
						if (markPending) {
							markView.flagged = false;
							markPending = false;
						}
					} else if (markView.secondaryGuide != null) {
						markView.overlay.remove(markView.secondaryGuide);
						markView.secondaryGuide = null;
						annotateEdit.setText("");
						annotateEdit.setHint("ANNOTATE");
						annotateEdit.setVisibility(View.INVISIBLE);
						cleanButton.setVisibility(View.INVISIBLE);
						markView.invalidate();
					}
					break;
			}
		}
	}

}
