// Stand-in for the ad SDK's AdListener, which is not served here: the callbacks the app overrides.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
