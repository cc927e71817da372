/*
 * Callback that receives the selected index; ItemSelectRunnable invokes it.
 */
package com.mimero.wirelessusg3;

public interface OnIndexChangedListener {
    void onIndexChanged(int index);
}
