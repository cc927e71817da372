package com.mimero.wirelessusg3;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button of the layouts (gain buttons and the viewers' five-button panel).
 */
public class USButton
    extends ImageButton {

    public USButton(Context context) {
        super(context);
    }

    public USButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
