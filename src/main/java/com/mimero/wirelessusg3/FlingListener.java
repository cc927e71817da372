/*
 * Turns a fling gesture into a LoopView smooth scroll using only the vertical velocity, and
 * returns true so the fling counts as handled.
 */
package com.mimero.wirelessusg3;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingListener extends GestureDetector.SimpleOnGestureListener
{
    final LoopView view;

    FlingListener(LoopView view)
    {
        this.view = view;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        view.startSmoothScroll(velocityY);
        return true;
    }
}
