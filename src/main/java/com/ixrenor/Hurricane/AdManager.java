/*
 * Wraps the Google Mobile Ads SDK for one host Activity and runs every SDK and view call through
 * runOnUiThread. initAds stores the banner and interstitial unit ids and the test flag, so it
 * comes before the load calls, which read those fields. loadAdBanner builds a hidden banner
 * overlay that showAdBanner later reveals, and loadAdInterstitial fetches an ad that
 * showAdInterstitial displays. The SDK callbacks write adView, receiveAdBanner and mInterstitialAd
 * on the UI thread, while callers may read them from their own thread.
 */
package com.ixrenor.Hurricane;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class AdManager {
    private Activity activity;
    private AdView adView;
    /**
     * Only onAdLoaded sets this, and nothing resets it, so it stays true after the first banner
     * loads, even across later loadAdBanner calls.
     */
    private boolean receiveAdBanner = false;
    /**
     * Holds the most recent loaded interstitial, or null before any load and after a failed load.
     */
    private InterstitialAd mInterstitialAd;
    private String adUnitIdBanner;
    private String adUnitIdInst;
    private boolean isTestMode;

    private Random random;

    /**
     * The activity gives the UI thread for every runnable, the context for SDK calls and the
     * content view that the banner overlay attaches to.
     */
    public AdManager(Activity activityUnity){
        activity = activityUnity;
        random = new Random();
    }

    public void initAds(final String adUnitId_Ban, final String adUnitId_Inst, final boolean inTestModFlag) {
        adUnitIdBanner = adUnitId_Ban;
        adUnitIdInst = adUnitId_Inst;
        isTestMode = inTestModFlag;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The test-device configuration is applied before initialize, so it is in place
                // for the requests that follow.
                if (isTestMode) {
                    List<String> testDeviceIds = Arrays.asList("53A9178A932874C6955535DD5F32CBAE");
                    RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                    MobileAds.setRequestConfiguration(configuration);
                }

                // The completion listener does nothing, so later load calls do not wait for
                // initialization to finish.
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
            }
        });
    }

    /**
     * Builds a new AdView on each call and replaces adView, removing and destroying the earlier
     * banner and its overlay. It is laid over the screen content in a full-size RelativeLayout, at
     * the bottom and centred horizontally.
     */
    public void loadAdBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    // The banner's parent is the full-size RelativeLayout added below, so removing
                    // that layout from its own parent takes the old overlay off the screen.
                    View oldOverlay = (View) adView.getParent();
                    ((ViewGroup) oldOverlay.getParent()).removeView(oldOverlay);
                    adView.destroy();
                }
                adView = new AdView(activity);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(adUnitIdBanner);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                // The banner starts hidden even after it loads, and only showAdBanner(true) makes
                // it visible.
                adView.setVisibility(View.GONE);
                adView.setAdListener(new AdListener(){
                    @Override
                    public void onAdLoaded() {
                        receiveAdBanner = true;
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                    }
                });

                ViewGroup contentView = activity.findViewById(android.R.id.content);
                // The overlay becomes a sibling of the first leaf view in the content tree, so it
                // draws over that view's container.
                ViewGroup vg = (ViewGroup) getLeafView(contentView).getParent();

                RelativeLayout rl = new RelativeLayout(activity);
                vg.addView(rl, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                rl.addView(adView, adLayoutParams);
            }
        });
    }

    /**
     * Searches depth-first and returns the first descendant that is not a ViewGroup. An empty
     * ViewGroup yields null, and the search then moves on to its next sibling. For example,
     * content holding an empty FrameLayout and then a LinearLayout containing a SurfaceView
     * returns the SurfaceView.
     */
    private static View getLeafView(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View result = getLeafView(vg.getChildAt(i));
                if (result != null) return result;
            }
        } else {
            return v;
        }
        return null;
    }

    /**
     * Is true, when the banner ad is received
     */
    public boolean didReceiveAdBanner(){
        return receiveAdBanner;
    }

    /**
     * Show or hide the banner ad
     * @param visible : boolean
     */
    public void showAdBanner(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // adView is null until loadAdBanner's runnable has run.
                if (adView == null) return;
                adView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Each call starts a fresh load, and the callback replaces any ad stored earlier.
     */
    public void loadAdInterstitial() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(activity, adUnitIdInst, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                mInterstitialAd = interstitialAd;
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                mInterstitialAd = null;
                            }
                        });
            }
        });
    }

    public void showAdInterstitial() {
        // The load callbacks write this field on the UI thread, so it is checked again there.
        if (mInterstitialAd == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is not cleared after show, so a new ad comes only from another
                // loadAdInterstitial call.
                if (mInterstitialAd != null) mInterstitialAd.show(activity);
            }
        });
    }

    static public boolean isTablet(Context context) {
        // The masked size bucket is compared with LARGE, so LARGE and XLARGE screens count as
        // tablets and SMALL, NORMAL or undefined sizes do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
