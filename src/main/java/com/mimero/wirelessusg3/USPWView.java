/*
 * Subclass of USImageView that adds no state or behaviour, so it inherits loadScan, the mirroring
 * and the green dot drawing unchanged.
 */
package com.mimero.wirelessusg3;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class USPWView
    extends USImageView {

    public USPWView(Context context) {
        super(context);
    }

    public USPWView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USPWView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
