package com.alnolia.radio;

import android.app.Application;

/**
 * The app's Application: hands its context to the helpers that need one.
 */
public class RadioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityHelper.init(this);
    }
}
