/*
 * When run, passes the LoopView's getSelectedItem() result to its listener's onIndexChanged.
 */
package com.mimero.wirelessusg3;

final class ItemSelectRunnable
        implements Runnable{
    final LoopView view;

    ItemSelectRunnable(LoopView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.listener.onIndexChanged(view.getSelectedItem());
    }
}
