/*
 * Routes static calls from the game side to one shared instance holding billing, ad and
 * play-service managers. initPlugin must run first, because every static method except showMsg
 * reads Instance and would throw a NullPointerException while it is null. All three managers are
 * built once, in the constructor, from the activity passed to the first initPlugin call. showMsg
 * stands apart and only posts a themed message dialog.
 */
package com.ixrenor.Hurricane;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import java.util.List;

public class PluginFunc {

    public static final String TAG = "Unity";

    /**
     * Stays null until initPlugin runs; the delegating static methods all read their manager from
     * it.
     */
    private static PluginFunc Instance;

    private BillingManager mBillingManager;
    private AdManager adManager;
    private PlayManager playManager;

    public static final int PLUGIN_THEME = android.R.style.Theme_DeviceDefault;

    public static void initPlugin(final Activity activity,final String base64PublicKey, final BillingCallbackUnity bcu) {

        // Only the first call builds the managers; later calls, even with another activity or key,
        // keep the first instance.
        if (Instance == null) {
            Instance = new PluginFunc(activity, base64PublicKey, bcu);
        }

    }

    public static void queryINAPP(final List<String> list) {

        Instance.mBillingManager.queryINAPP(list);
    }

    public static void destroyBilling() {

        Instance.mBillingManager.destroy();

        // After this, queryINAPP or destroyBilling dereferences null, and initPlugin does not
        // rebuild billing because Instance already exists.
        Instance.mBillingManager = null;
    }

    public PluginFunc(Activity activity,final String base64PublicKey,final BillingCallbackUnity bcu) {
        mBillingManager = new BillingManager(activity, base64PublicKey, bcu);

        adManager = new AdManager(activity);

        playManager = new PlayManager(activity);

    }

    public static void showMsg(Activity activity, String msg) {

        // Dialogs must be built and shown on the UI thread
        activity.runOnUiThread(() -> {
            // The empty listener is enough to close the dialog, since AlertDialog buttons dismiss
            // it after the listener runs.
            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault)).setMessage(msg).setNegativeButton("Done", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            }).create();

            alertDialog.show();
        });
    }

    public static void initAds(String adUnitIdBanner,String adUnitIdInst,boolean isTestMode) {
        Instance.adManager.initAds(adUnitIdBanner,adUnitIdInst,isTestMode);
    }

    public static void loadAdBanner() {
        Instance.adManager.loadAdBanner();
    }

    public static boolean didReceiveAdBanner() {
        return Instance.adManager.didReceiveAdBanner();
    }

    public static void showAdBanner(boolean visible) {
        Instance.adManager.showAdBanner(visible);
    }

    public static void loadAdInterstitial() {
        Instance.adManager.loadAdInterstitial();
    }

    public static void showAdInterstitial() {
        Instance.adManager.showAdInterstitial();
    }

    public static void showLeaderboard(String leaderboardId) {

        Instance.playManager.showLeaderboard(leaderboardId);
    }

    public static void reportScore(Integer score,String leaderboardId) {

        Instance.playManager.reportScore(score,leaderboardId);
    }

    public static void gamePause(boolean pause) {

        Instance.playManager.gamePause(pause);
    }
}
