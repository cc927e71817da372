/*
 * Draws a list of strings as a vertical wheel. The visible rows sit on a half-circle and are
 * squeezed by the sine of their angle, and the row between two divider lines gets the selected
 * color. Touch moves scrollOffset directly. Flings and taps hand their work to a single-thread
 * scheduler that repeatedly runs FlingTask or AnimationTask. onDraw derives the center item from
 * baseIndex and scrollOffset on every pass. In channel mode, labels are colored by the number
 * after "CHANNEL ", and selectChannel picks the red channel and the neighbours to highlight.
 * Measuring and drawing do nothing until setItems supplies a list.
 */
package com.mimero.wirelessusg3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LoopView extends View
{
    /**
     * CLICK keeps the scrollTarget already computed from the tap point. FLING and DAGGLE make
     * startScroll recompute it so the wheel snaps to the nearest item boundary.
     */
    public enum ScrollAction
    {
        CLICK,
        FLING,
        DAGGLE
    }

    /**
     * Set by computeLayout from the text metrics and reported by onMeasure. The width is the
     * widest text plus both padding fields.
     */
    int measuredHeight;
    int measuredWidth;
    /**
     * Item shown at the center when scrollOffset is 0. A value of -1 means unset, and
     * computeLayout then picks the middle item for a loop or 0 otherwise.
     */
    int baseIndex;
    /**
     * Whole items scrolled: scrollOffset divided by the item height, truncated toward zero.
     */
    int indexShift;
    Context context;
    Handler handler;
    private GestureDetector gestureDetector;
    OnIndexChangedListener listener;
    /**
     * One background thread runs every fling and snap task.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the running fling or snap task. cancelScroll cancels it and clears it before a new
     * one is scheduled.
     */
    private ScheduledFuture<?> scrollTask;
    Paint textPaint;
    Paint selectedPaint;
    Paint dividerPaint;
    Paint emptyPaint;
    // Text, divider and highlight colors
    int colorLight;
    int colorDark;
    int colorDivider;
    int colorHighlight;

    /**
     * Channel-mode colors. Blank labels and channels above 13 use colorEmpty outside the dividers
     * and colorDisabled between them. Other labels use colorNormal outside and colorSelected
     * between.
     */
    int colorEmpty;
    int colorDisabled;
    int colorNormal;
    int colorSelected;
    int colorError;

    int paddingLeft;
    int paddingRight;
    int textSize;
    int visibleCount; // Items showed
    /**
     * Length of the half-circle that the visible rows span, equal to (visibleCount - 1) row
     * heights. The view height and the radius both follow from it.
     */
    int arcLength;
    int radius;
    boolean isLoop;
    int maxTextWidth;
    int maxTextHeight;
    /**
     * Multiplier on maxTextHeight that gives one row's height. Every conversion between items and
     * pixels uses lineSpacing * maxTextHeight.
     */
    float lineSpacing;
    /**
     * Y positions of the two dividers, one row height apart around the vertical center.
     */
    int dividerTopY;
    int dividerBottomY;
    int currentIndex;
    /**
     * Pixels scrolled, where a positive value moves toward later items. It is unbounded when
     * looping; otherwise touch moves clamp it.
     */
    int scrollOffset;
    List<String> items;

    /**
     * Whether items are channel labels that are colored by channel number
     */
    boolean channelMode = false;
    private float lastTouchY;
    /**
     * Index of the item drawn between the dividers
     */
    private int selectedItem;

    /**
     * Automatic scroll target
     */
    private int scrollTarget = 0;
    /**
     * Time of the last touch down
     */
    long downTime = 0L;

    /**
     * Number that a label must end with, after a space, to be drawn red.
     */
    int selectedChannel = 1;
    /**
     * Channel numbers whose labels are drawn in colorHighlight. selectChannel refills it.
     */
    List<Integer> highlightedChannels = new ArrayList<>();

    public LoopView(Context context)
    {
        super(context);
        initView(context);
    }
    public LoopView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        initView(context);
    }

    public LoopView(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
        initView(context);
    }

    /**
     * Defaults are set before initPaints because the paints read the colors and textSize.
     * setTextSize runs last because it needs the paints to exist.
     */
    private void initView(Context context)
    {
        this.context = context;
        handler = new LoopHandler(this);
        gestureDetector = new GestureDetector(context, new FlingListener(this));
        gestureDetector.setIsLongpressEnabled(false);
        lineSpacing = 2.0F;
        isLoop = true;
        visibleCount = 9;
        textSize = 0;
        colorLight = 0xffafafaf;
        colorDark = 0xff313131;
        colorDivider = 0xffc5c5c5;
        colorHighlight = 0xffffa500;

        colorEmpty = 0xff99ccff;
        colorDisabled = 0xff003399;
        colorNormal = 0xffccff99;
        colorSelected = 0xff009933;
        colorError = 0xffff6464;

        scrollOffset = 0;
        baseIndex = -1;
        initPaints();
        setTextSize(16.0F);
    }

    private void initPaints()
    {
        textPaint = new Paint();
        textPaint.setColor(colorNormal);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextSize(textSize);
        emptyPaint = new Paint();
        emptyPaint.setColor(colorEmpty);
        emptyPaint.setAntiAlias(true);
        emptyPaint.setTypeface(Typeface.MONOSPACE);
        emptyPaint.setTextSize(textSize);
        selectedPaint = new Paint();
        selectedPaint.setColor(colorDark);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setTextScaleX(1.1F);
        selectedPaint.setTypeface(Typeface.MONOSPACE);
        selectedPaint.setTextSize(textSize);

        dividerPaint = new Paint();
        dividerPaint.setColor(colorDivider);
        dividerPaint.setAntiAlias(true);
        // setLayerType exists only from API 11, so older platforms skip the software layer.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Example with text height 20, spacing 2 and 9 visible rows: arcLength = 20 * 2 * 8 = 320, the
     * height is 640 / π ≈ 203, the radius is 320 / π ≈ 101, and the dividers sit at (203 - 40) / 2
     * = 81 and (203 + 40) / 2 = 121.
     */
    private void computeLayout()
    {
        if (items == null) return;
        measureTextBounds();
        arcLength = (int) (maxTextHeight * lineSpacing * (visibleCount - 1));
        measuredHeight = (int) ((double) (arcLength * 2) / Math.PI);
        radius = (int) ((double) arcLength / Math.PI);
        // Right padding is at least 5% of the text width plus one pixel; for example, text 100 px
        // wide gives 6. A larger existing value is kept.
        int gap = (int) (maxTextWidth * 0.05) + 1;
        if (paddingRight > gap) {
            gap = paddingRight;
        }
        paddingRight = gap;
        measuredWidth = maxTextWidth + paddingLeft + paddingRight;
        dividerTopY = (int) ((measuredHeight - lineSpacing * maxTextHeight) / 2.0F);
        dividerBottomY = (int) ((measuredHeight + lineSpacing * maxTextHeight) / 2.0F);
        // A position set earlier through setInitPosition is kept. With 11 items and looping, the
        // default is (11 + 1) / 2 = 6.
        if (baseIndex == -1) {
            if (isLoop) {
                baseIndex = (items.size() + 1) / 2;
            } else {
                baseIndex = 0;
            }
        }
        currentIndex = baseIndex;
    }

    /**
     * Both maxima only grow, so earlier values survive when the items get shorter. The height
     * comes from a fixed two-character sample rather than the items, so every row has the same
     * height. An empty list measures neither.
     */
    private void measureTextBounds()
    {
        Rect bounds = new Rect();
        for (int i = 0; i < this.items.size(); i++) {
            String s1 = this.items.get(i);
            this.selectedPaint.getTextBounds(s1, 0, s1.length(), bounds);
            int w = bounds.width();
            if (w > maxTextWidth) {
                maxTextWidth = w;
            }
            this.selectedPaint.getTextBounds("星期", 0, 2, bounds);
            int h = bounds.height();
            if (h > maxTextHeight) {
                maxTextHeight = h;
            }
        }
    }

    public void cancelScroll()
    {
        // cancel(true) also interrupts the task if it is running at that moment.
        if (scrollTask != null && !scrollTask.isCancelled()) {
            scrollTask.cancel(true);
            scrollTask = null;
        }
    }

    protected final void startSmoothScroll(float velocityY)
    {
        cancelScroll();
        // The fling task runs at once and then 20 ms after each run ends.
        scrollTask = scheduler.scheduleWithFixedDelay(new FlingTask(this, velocityY), 0L, 20L, TimeUnit.MILLISECONDS);
    }

    void startScroll(ScrollAction action)
    {
        cancelScroll();
        if (action == ScrollAction.FLING || action == ScrollAction.DAGGLE) {
            float itemHeight = lineSpacing * maxTextHeight;
            // Gives the positive remainder of the offset within one row, even for negative
            // offsets. With a row height of 40, an offset of -50 gives ((-50 % 40) + 40) % 40 =
            // 30.
            scrollTarget = (int) (((scrollOffset % itemHeight) + itemHeight) % itemHeight);
            // More than half a row past a boundary snaps forward to the next one, and anything
            // less snaps back. With a row of 40, a remainder of 30 gives +10 and a remainder of 15
            // gives -15.
            if (this.scrollTarget > itemHeight / 2.0F) {
                scrollTarget = (int) (itemHeight - scrollTarget);
            } else {
                scrollTarget = -scrollTarget;
            }
        }
        // AnimationTask gets the target computed above, or for CLICK the target set by
        // onTouchEvent, and runs every 10 ms.
        scrollTask = scheduler.scheduleWithFixedDelay(new AnimationTask(this, scrollTarget), 0, 10L, TimeUnit.MILLISECONDS);
    }

    /**
     * Selects a channel and updates the neighbouring channels to highlight.
     */
    public void selectChannel(boolean is5g, int selectedChannel)
    {
        this.selectedChannel = selectedChannel;
        this.channelMode = is5g;
        Log.d("tttt", "selectedChannel: " + selectedChannel);


        // In 5G mode the argument is a 1-based position in items. The red channel becomes the
        // number parsed after "CHANNEL " in that label, and Integer.parseInt throws if that text
        // is not a plain number. Positions 1 to 8 clear the highlights. From position 9, 13 - (21
        // - p) = p - 8, so position 10 becomes 2 and highlights 1 and 3.
        if (is5g) {
            String current = items.get(selectedChannel - 1);
            String setChannel = current.substring(current.indexOf("CHANNEL ") + 8);
            this.selectedChannel = Integer.parseInt(setChannel);
            Log.d("tttt", "setChannel: " + setChannel);
            if (selectedChannel <= 8) {
                highlightedChannels.clear();
                return;
            }
            selectedChannel = 13 - (21 - selectedChannel);
        }


        // The first channel gets only its successor and the last gets only its predecessor; any
        // other channel gets both. The last is judged by items.size().
        if (selectedChannel == 1) {
            highlightedChannels.clear();
            this.highlightedChannels.add(selectedChannel + 1);
            return;
        }

        if (selectedChannel == items.size()) {
            highlightedChannels.clear();
            this.highlightedChannels.add(selectedChannel - 1);
            return;
        }

        highlightedChannels.clear();
        this.highlightedChannels.add(selectedChannel - 1);
        this.highlightedChannels.add(selectedChannel + 1);
    }

    public final void disableLoop()
    {
        this.isLoop = false;
    }

    protected final void notifySelection()
    {
        // Posted on the view's message queue 200 ms later, and only when a listener is set.
        if (listener != null)
            postDelayed(new ItemSelectRunnable(this), 200L);
    }

    /**
     * Returns this class's own padding fields rather than the View padding from the layout.
     */
    @Override
    public int getPaddingLeft()
    {
        return this.paddingLeft;
    }

    @Override
    public int getPaddingRight()
    {
        return this.paddingRight;
    }

    public final int getSelectedItem()
    {
        // Holds whatever onDraw last set, and 0 before any row has landed between the dividers.
        return this.selectedItem;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (items == null) return;
        String[] visibleLabels = new String[visibleCount];
        // Truncating division: with a row of 40, offset 95 gives a shift of 2 and 15 leftover
        // pixels, and -95 gives -2 and -15.
        indexShift = (int) ((scrollOffset) / (lineSpacing * maxTextHeight));
        // Taking the shift modulo the size keeps the sum within one list length of the valid
        // range, so a single add or subtract below brings it back when looping.
        currentIndex = baseIndex + (indexShift % items.size());
        if (!isLoop) {
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            if (currentIndex > items.size() - 1) {
                currentIndex = items.size() - 1;
            }
        } else {
            if (currentIndex < 0) {
                currentIndex = items.size() + currentIndex;
            }
            if (currentIndex > items.size() - 1) {
                currentIndex = currentIndex - items.size();
            }
        }
        int deltaPixels = (int) (scrollOffset % (lineSpacing * maxTextHeight));

        // Fills the slots centered on currentIndex; with 9 slots, slot j shows currentIndex - 4 +
        // j. Looping wraps by one list length, and without looping, slots outside the list stay
        // blank.
        for (int j = 0; j < visibleCount; j++) {
            int index = currentIndex - (visibleCount / 2 - j);
            if (isLoop) {
                if (index < 0) {
                    index = index + items.size();
                }
                if (index > items.size() - 1) {
                    index = index - items.size();
                }
                visibleLabels[j] = items.get(index);
            } else if (index < 0) {
                visibleLabels[j] = "";
            } else if (index > items.size() - 1) {
                visibleLabels[j] = "";
            } else {
                visibleLabels[j] = items.get(index);
            }
        }
        int startX = paddingLeft;

        // The dividers are drawn before the text so the labels paint over them.
        canvas.drawLine(0.0F, this.dividerTopY, this.measuredWidth, this.dividerTopY, this.dividerPaint);
        canvas.drawLine(0.0F, this.dividerBottomY, this.measuredWidth, this.dividerBottomY, this.dividerPaint);

        for (int i = 0; i < this.visibleCount; i++) {
            canvas.save();
//                    item0Height*-3-------item0Height*-2-------item0Height*-1-------current-------item0Height*1-------item0Height*2-------item0Height*3
            int itemHeight = maxTextHeight;
            float item0Height = lineSpacing * itemHeight;
            // Slot i sits at an arc distance of i row heights minus the leftover pixels, which
            // becomes an angle from 0 at the top to π at arcLength.
            double radian = ((i * item0Height) - deltaPixels) * Math.PI / arcLength;
            float angle = (float) (90.0D - (radian / Math.PI) * 180.0D); // 弧度转角度
            Log.d("EEE", "! " + i + " : " + visibleLabels[i] + " ; " + visibleLabels[i].endsWith(" 1") + " ; " + selectedChannel + " ; " + visibleLabels[i].endsWith(" " + selectedChannel));
            // Angles at or beyond ±90 degrees fall off the half-circle and are skipped. At rest
            // this hides the first and last slots, and one of them shows only while the wheel sits
            // part way between rows.
            if ((angle >= 90.0F) || (angle <= -90.0F)) {
                canvas.restore();
            } else {
                // Top of the row: the cosine places it on the circle and the sine term centers the
                // squeezed text. At π/2 with radius 101 and text height 20, the value is 101 - 0 -
                // 10 = 91.
                int translateY = (int) (radius - Math.cos(radian) * radius - (Math.sin(radian) * maxTextHeight) / 2.0D);
                canvas.translate(0.0F, translateY);
                // Squeezes the row vertically by sin(radian): full height at the middle, flatter
                // toward both ends.
                canvas.scale(1.0F, (float) Math.sin(radian));
                // Four cases by where the row falls: across the top divider, across the bottom
                // one, wholly between them, or outside. A row that crosses a divider is drawn
                // twice, each copy clipped to one side, so the part toward the band uses
                // selectedPaint and the outer part uses textPaint.
                if ((translateY <= this.dividerTopY) && (itemHeight + translateY >= this.dividerTopY)) {
                    canvas.save();
                    canvas.clipRect(0, 0, measuredWidth, this.dividerTopY - translateY);

                    // Color order for each copy: a label ending in a space and selectedChannel is
                    // red. Otherwise channel mode colors it by the parsed number, and blank labels
                    // or numbers above 13 get the empty color.
                    if (visibleLabels[i].endsWith(" " + selectedChannel)) {
                        this.textPaint.setColor(0xffff0000);
                    } else if (channelMode) {
                        if (null == visibleLabels[i]) {
                            return;
                        }

                        if (visibleLabels[i].isEmpty()) {
                            this.textPaint.setColor(colorEmpty);
                        } else {
                            String current = visibleLabels[i];
                            String setChannel = current.substring(current.indexOf("CHANNEL ") + 8);
                            int channel = Integer.parseInt(setChannel);
                            Log.d("tttt", "setChannel: " + setChannel);

                            if (channel > 13) {
                                this.textPaint.setColor(colorEmpty);
                            } else {
                                this.textPaint.setColor(colorNormal);
                            }
                        }
                    } else {
                        this.textPaint.setColor(colorNormal);
                    }

                    // Runs after the base color, so a highlighted neighbour wins even over red.
                    for (Integer channel : highlightedChannels) {
                        if (visibleLabels[i].endsWith(" " + channel)) {
                            this.textPaint.setColor(colorHighlight);
                        }
                    }

                    // Putting the baseline at maxTextHeight keeps the text inside its row, whose
                    // top is the translated origin.
                    canvas.drawText(visibleLabels[i], startX, maxTextHeight, this.textPaint);
                    canvas.restore();
                    canvas.save();
                    // The second copy is clipped from the divider down to one row height.
                    canvas.clipRect(0, this.dividerTopY - translateY, this.measuredWidth, (int) item0Height);
                    if (visibleLabels[i].endsWith(" " + selectedChannel)) {
                        this.selectedPaint.setColor(0xffff0000);
                    } else if (channelMode) {
                        if (null == visibleLabels[i]) {
                            return;
                        }
                        if (visibleLabels[i].isEmpty()) {
                            this.selectedPaint.setColor(colorEmpty);
                        } else {
                            String current = visibleLabels[i];
                            String setChannel = current.substring(current.indexOf("CHANNEL ") + 8);
                            int channel = Integer.parseInt(setChannel);
                            Log.d("tttt", "setChannel: " + setChannel);
                            if (channel > 13) {
                                this.selectedPaint.setColor(colorEmpty);
                            } else {
                                this.selectedPaint.setColor(colorNormal);
                            }
                        }
                    } else {
                        this.selectedPaint.setColor(colorNormal);
                    }
                    for (Integer channel : highlightedChannels) {
                        if (visibleLabels[i].endsWith(" " + channel)) {
                            this.selectedPaint.setColor(colorHighlight);
                        }
                    }

                    canvas.drawText(visibleLabels[i], startX, this.maxTextHeight, this.selectedPaint);
                    canvas.restore();
                } else if ((translateY <= this.dividerBottomY) && (itemHeight + translateY >= this.dividerBottomY)) {
                    canvas.save();
                    canvas.clipRect(0, 0, measuredWidth, this.dividerBottomY - translateY);

                    if (visibleLabels[i].endsWith(" " + selectedChannel)) {
                        this.selectedPaint.setColor(0xffff0000);
                    } else if (channelMode) {
                        if (null == visibleLabels[i]) {
                            return;
                        }
                        if (visibleLabels[i].isEmpty()) {
                            this.selectedPaint.setColor(colorEmpty);
                        } else {
                            String current = visibleLabels[i];
                            String setChannel = current.substring(current.indexOf("CHANNEL ") + 8);
                            int channel = Integer.parseInt(setChannel);
                            Log.d("tttt", "setChannel: " + setChannel);
                            if (channel > 13) {
                                this.selectedPaint.setColor(colorEmpty);
                            } else {
                                this.selectedPaint.setColor(colorNormal);
                            }
                        }
                    } else {
                        this.selectedPaint.setColor(colorNormal);
                    }

                    for (Integer channel : highlightedChannels) {
                        if (visibleLabels[i].endsWith(" " + channel)) {
                            this.selectedPaint.setColor(colorHighlight);
                        }
                    }

                    canvas.drawText(visibleLabels[i], startX, this.maxTextHeight, this.selectedPaint);
                    canvas.restore();
                    canvas.save();
                    canvas.clipRect(0, this.dividerBottomY - translateY, this.measuredWidth, (int) item0Height);
                    if (visibleLabels[i].endsWith(" " + selectedChannel)) {
                        this.textPaint.setColor(0xffff0000);
                    } else if (channelMode) {
                        if (null == visibleLabels[i]) {
                            return;
                        }
                        if (visibleLabels[i].isEmpty()) {
                            this.textPaint.setColor(colorEmpty);
                        } else {
                            String current = visibleLabels[i];
                            String setChannel = current.substring(current.indexOf("CHANNEL ") + 8);
                            int channel = Integer.parseInt(setChannel);
                            Log.d("tttt", "setChannel: " + setChannel);
                            if (channel > 13) {
                                this.textPaint.setColor(colorEmpty);
                            } else {
                                this.textPaint.setColor(colorNormal);
                            }
                        }
                    } else {
                        this.textPaint.setColor(colorNormal);
                    }

                    for (Integer channel : highlightedChannels) {
                        if (visibleLabels[i].endsWith(" " + channel)) {
                            this.textPaint.setColor(colorHighlight);
                        }
                    }

                    canvas.drawText(visibleLabels[i], startX, this.maxTextHeight, this.textPaint);
                    canvas.restore();
                } else if ((translateY >= this.dividerTopY) && (itemHeight + translateY <= this.dividerBottomY)) {
                    canvas.clipRect(0, 0, measuredWidth, (int) item0Height);

                    if (visibleLabels[i].endsWith(" " + selectedChannel)) {
                        this.selectedPaint.setColor(0xffff0000);
                    } else if (channelMode) {
                        if (null == visibleLabels[i]) {
                            return;
                        }
                        if (visibleLabels[i].isEmpty()) {
                            // Between the dividers, colorDisabled and colorSelected take the place
                            // of colorEmpty and colorNormal.
                            this.selectedPaint.setColor(colorDisabled);
                        } else {
                            String current = visibleLabels[i];
                            String setChannel = current.substring(current.indexOf("CHANNEL ") + 8);
                            int channel = Integer.parseInt(setChannel);
                            Log.d("tttt", "setChannel: " + setChannel);
                            if (channel > 13) {
                                this.selectedPaint.setColor(colorDisabled);
                            } else {
                                this.selectedPaint.setColor(colorSelected);
                            }
                        }
                    } else {
                        this.selectedPaint.setColor(colorSelected);
                    }

                    for (Integer channel : highlightedChannels) {
                        if (visibleLabels[i].endsWith(" " + channel)) {
                            this.selectedPaint.setColor(colorHighlight);
                        }
                    }
                    canvas.drawText(visibleLabels[i], startX, this.maxTextHeight, this.selectedPaint);
                    // indexOf returns the first match, so duplicate labels resolve to the earliest
                    // one. A blank slot gives -1 unless the items contain an empty string.
                    this.selectedItem = items.indexOf(visibleLabels[i]);
                } else {
                    canvas.clipRect(0, 0, measuredWidth, (int) item0Height);


                    if (visibleLabels[i].endsWith(" " + selectedChannel)) {
                        this.textPaint.setColor(0xffff0000);
                    } else if (channelMode) {
                        if (null == visibleLabels[i]) {
                            return;
                        }
                        if (visibleLabels[i].isEmpty()) {
                            this.textPaint.setColor(colorEmpty);
                        } else {
                            String current = visibleLabels[i];
                            String setChannel = current.substring(current.indexOf("CHANNEL ") + 8);
                            int channel = Integer.parseInt(setChannel);
                            Log.d("tttt", "setChannel: " + setChannel);
                            if (channel > 13) {
                                this.textPaint.setColor(colorEmpty);
                            } else {
                                this.textPaint.setColor(colorNormal);
                            }
                        }
                    } else {
                        this.textPaint.setColor(colorNormal);
                    }

                    for (Integer channel : highlightedChannels) {
                        if (visibleLabels[i].endsWith(" " + channel)) {
                            this.textPaint.setColor(colorHighlight);
                        }
                    }
                    canvas.drawText(visibleLabels[i], startX, this.maxTextHeight, this.textPaint);
                }
                // Balances the save at the top of the loop; the two crossing branches restore
                // their own inner saves.
                canvas.restore();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs are ignored, and the size comes from the text metrics alone.
        computeLayout();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Ends the scroll thread once the view leaves its window; pending scroll messages are dropped
     * so none schedules on the stopped executor.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
        scheduler.shutdownNow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The gesture detector sees every event first. Its result matters only for a release,
        // where an event it handled is not treated as a tap or a drag end.
        boolean bHandled = gestureDetector.onTouchEvent(event);
        float itemHeight = lineSpacing * maxTextHeight;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                cancelScroll();
                lastTouchY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Moving the finger up gives a positive delta, which scrolls toward later items.
                float deltaY = this.lastTouchY - event.getRawY();
                lastTouchY = event.getRawY();
                scrollOffset = (int) (deltaY + scrollOffset);
                if (isLoop) {
                    break;
                }
                // Without looping, the offset is clamped so the center stays on the list. With
                // baseIndex 0, 10 items and a row of 40, the range is 0 to 360.
                float min = -baseIndex * itemHeight;
                float max = itemHeight * (items.size() - 1 - baseIndex);
                if (scrollOffset < min) {
                    scrollOffset = (int) min;
                } else if (scrollOffset > max) {
                    scrollOffset = (int) max;
                }
                break;
            default:
                if (!bHandled) {
                    float y = event.getY();
                    // Turns the touch y back into arc distance from the top using acos, the
                    // inverse of the drawing's cosine, then rounds to a slot. With radius 101 and
                    // y 101, acos(0) * 101 ≈ 158.7, and with a row of 40 that gives (158.7 + 20) /
                    // 40 = slot 4, the center of 9.
                    double length = Math.acos((radius - y) / radius) * radius;
                    int index = (int) ((length + (itemHeight / 2.0F)) / itemHeight);
                    float pixelOffset = ((scrollOffset % itemHeight) + itemHeight) % itemHeight;
                    // The target brings the tapped slot to the center, minus the current leftover.
                    // Slot 6 with a leftover of 10 gives (6 - 4) * 40 - 10 = 70.
                    scrollTarget = (int) ((index - (visibleCount / 2)) * itemHeight - pixelOffset);

                    // A release more than 120 ms after touch down counts as the end of a drag, and
                    // DAGGLE replaces the tap target with a snap. A quicker release scrolls to the
                    // tapped item.
                    if (System.currentTimeMillis() - downTime > 120L) {
                        startScroll(ScrollAction.DAGGLE);
                        break;
                    }
                    startScroll(ScrollAction.CLICK);
                }
        }

        // Redraws on every event and always returns true, so the view keeps receiving the rest of
        // the gesture.
        invalidate();
        return true;
    }

    public final void setInitPosition(int initPosition)
    {
        // Replaces the center that onDraw uses at zero offset. If set before setItems, it also
        // stops computeLayout from choosing the middle item.
        baseIndex = initPosition;
    }

    public final void setItems(List<String> items)
    {
        // The list is kept by reference, and the metrics are recomputed for the next draw.
        this.items = items;
        computeLayout();
        invalidate();
    }

    public final void setListener(OnIndexChangedListener listener)
    {
        this.listener = listener;
    }

    public final void setTextSize(float size)
    {
        if (size > 0.0F) {
            // The size is in density-independent units: 16 on a display density of 2.0 gives 32
            // pixels. Sizes of zero or less are ignored.
            textSize = (int) (context.getResources().getDisplayMetrics().density * size);
            textPaint.setTextSize(textSize);
            selectedPaint.setTextSize(textSize);
        }
    }
}
