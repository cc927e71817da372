/*
 * Stores the application in a static field in onCreate so getAppContext can return it; the field
 * is null before that.
 */
package com.mimero.wirelessusg3;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
}
