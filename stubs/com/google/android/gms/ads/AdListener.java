// Stand-in for the Google Mobile Ads SDK (not served here): hears how a banner's load ended.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
