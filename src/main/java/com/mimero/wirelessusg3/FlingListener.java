package com.mimero.wirelessusg3;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingListener extends GestureDetector.SimpleOnGestureListener
{
    final LoopView view;

    FlingListener(LoopView paramLoopView)
    {
        view = paramLoopView;
    }

    /**
     * Only the vertical fling speed is passed on, and returning true consumes the gesture.
     */
    @Override
    public final boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
    {
        view.startSmoothScroll(paramFloat2);
        return true;
    }
}
