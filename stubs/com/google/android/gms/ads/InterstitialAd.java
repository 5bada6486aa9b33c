// Stand-in for the ad SDK's InterstitialAd, which is not served here: no network; loadAd makes an
// ad ready, and show() with an ad ready opens and closes it through the listener.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener = new AdListener();
    private boolean ready;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        ready = true;
    }

    public void show() {
        if (ready) {
            ready = false;
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
