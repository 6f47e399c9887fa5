package com.prilezo.rooznameh;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Starts Fresco before any screen or receiver runs: the grid's covers and the download
 * notification's cover load through it.
 */
public class RooznamehApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
