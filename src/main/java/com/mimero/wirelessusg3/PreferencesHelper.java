/*
 * Opens the app's private SharedPreferences file named after the package, so every caller shares
 * one store.
 */
package com.mimero.wirelessusg3;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
    public static SharedPreferences getPreferences(Context c) {
        return c.getSharedPreferences("com.mimero.wirelessusg3", Context.MODE_PRIVATE);
    }
}
