/*
 * Timer-driven easing step that moves a LoopView's scroll offset toward a target distance in
 * shrinking increments, posting handler message 1000 after each move and 3000 once it reaches
 * zero.
 */
package com.mimero.wirelessusg3;

import java.util.TimerTask;

final class AnimationTask extends TimerTask {
    int value;
    int target;
    int step;
    final LoopView view;

    AnimationTask(LoopView view, int target) {
        this.view = view;
        value = Integer.MAX_VALUE;
        this.target = target;
        step = 0;
    }

    @Override
    public final void run() {
        // MAX_VALUE marks the first run, which loads the remaining distance from target.
        if (value == Integer.MAX_VALUE)
            value = target;
        // Each step is a tenth of what remains, but at least one unit with the same sign, so value
        // always lands exactly on zero; e.g. 25 moves 2 and leaves 23.
        step = (int) ((float) value * 0.1F);
        if (step == 0) {
            if (value < 0) {
                step = -1;
            } else {
                step = 1;
            }
        }

        if (Math.abs(value) <= 0) {
            view.cancelScroll();
            view.handler.sendEmptyMessage(3000);
        } else {
            view.scrollOffset = view.scrollOffset + step;
            view.handler.sendEmptyMessage(1000);
            value -= step;
        }
    }
}
