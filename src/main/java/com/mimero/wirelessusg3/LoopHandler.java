/*
 * Dispatches message codes from LoopView helpers on the handler's thread: 1000 redraws the view,
 * 2000 starts a FLING scroll and 3000 notifies the selection. Any other code is ignored. FlingTask
 * posts 1000 and 2000.
 */
package com.mimero.wirelessusg3;

import android.os.Handler;
import android.os.Message;

final class LoopHandler extends Handler {
    final LoopView owner;

    LoopHandler(LoopView owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            default:
                return;
            case 1000:
                owner.invalidate();
                return;
            case 2000:
                owner.startScroll(LoopView.ScrollAction.FLING);
                return;
            case 3000:
                owner.notifySelection();
                return;
        }

    }

}
