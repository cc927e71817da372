/*
 * Animates a LoopView fling, one step per timer run: each run moves the owner's scrollOffset by
 * the current velocity and slows it by 20. When the view does not loop, it clamps the offset at
 * the list ends. It posts message 1000 to redraw, and once speed is 20 or less it cancels the
 * scroll and posts message 2000.
 */
package com.mimero.wirelessusg3;

import java.util.TimerTask;

final class FlingTask extends TimerTask {
    final LoopView owner;
    final float velocity;
    float currentVelocity;

    FlingTask(LoopView owner, float velocity) {
        this.owner = owner;
        this.velocity = velocity;
        // This sentinel marks that currentVelocity has not yet been derived from velocity, and the
        // first run replaces it.
        currentVelocity = 2.14748365E9F;
    }

    @Override
    public final void run() {
        if (currentVelocity == 2.14748365E9F) {
            // Starting speed is capped at 2000 and keeps its sign, e.g. a fling of -5000 starts at
            // -2000.
            if (Math.abs(velocity) > 2000.0F) {
                if (velocity > 0.0F) {
                    currentVelocity = 2000.0F;
                } else {
                    currentVelocity =-2000.0F;
                }
            } else {
                currentVelocity = velocity;
            }
        }
        if (Math.abs(currentVelocity) >= 0.0F && Math.abs(currentVelocity) <= 20.0F) {
                owner.cancelScroll();
                owner.handler.sendEmptyMessage(2000);
            return;
        }
        // The step is velocity/100, truncated, e.g. 2000 moves 20 pixels. Speed falls by 20 per
        // run, so a 2000 fling stops after 99 runs.
        int i = (int) ((currentVelocity * 10.0F) / 1000.0F);
            owner.scrollOffset -= i;
            if (!owner.isLoop) {
                float itemHeight = owner.lineSpacing * owner.maxTextHeight;
                if (owner.scrollOffset <= (int) ((float) (-owner.baseIndex) * itemHeight)) {
                    // At an end the offset is pinned there and a reverse speed of 40 is set. That
                    // decays to 20, which stops the fling on the next run.
                    currentVelocity = 40.0F;
                    owner.scrollOffset = (int) ((float) (-owner.baseIndex) * itemHeight);
                } else if (owner.scrollOffset >= (int) ((float) ((owner.items.size() - 1) - owner.baseIndex) * itemHeight)) {
                    owner.scrollOffset = (int) (itemHeight * (float) ((owner.items.size() - 1) - owner.baseIndex));
                    currentVelocity = -40.0F;
                }
            }
            if (currentVelocity < 0.0F) {
                currentVelocity += 20.0F;
            } else {
                currentVelocity -= 20.0F;
            }
            owner.handler.sendEmptyMessage(1000);
            return;
    }
}
