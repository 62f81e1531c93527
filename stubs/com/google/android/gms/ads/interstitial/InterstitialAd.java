// Stand-in for the Google Mobile Ads SDK (not served here). A load answers on the main looper: it
// succeeds for an ad unit id and fails when there is none. show puts a plain placeholder over the
// activity: one solid dark blue full-screen box, closed by a tap.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private InterstitialAd() {
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError());
            } else {
                callback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void show(Activity activity) {
        View placeholder = new View(activity);
        placeholder.setBackgroundColor(Color.rgb(0, 0, 139));
        placeholder.setOnClickListener(v -> ((ViewGroup) v.getParent()).removeView(v));
        activity.addContentView(placeholder,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
