// Plain stand-in for Google's ad service, so the app runs here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
