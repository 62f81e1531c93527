/*
 * Runs the plug-in's public calls one after another against a Robolectric activity and prints what
 * each gives back. The steps are numbered after the game's call list, so some print out of order.
 * For example, step 3 comes before step 2, because the billing connection only completes when
 * idle() runs the main looper. After a call, the helpers print and clear the filtered log, the
 * latest dialog, or every activity started for a result. Where an answer is posted, the lines
 * before and after idle() show both states.
 */
package com.ixrenor.Hurricane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part, the host that loads this plug-in: a game activity whose content holds a
 * leaf view, as Unity's player view does, and each call the game makes, printing what comes back.
 * Not a test: run it with `mvn -q test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private Activity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void say(String line) {
        System.out.println(line);
    }

    /** Prints what the plug-in and the stand-ins logged since the last call. */
    private static void logs() {
        // Only the tags of the plug-in and of the services it uses are printed; all other log
        // lines are skipped.
        boolean none = true;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (Arrays.asList("Unity", "AdCrashGuard", "BillingClient", "MobileAds", "GoogleSignIn", "Games").contains(item.tag)) {
                say("    log " + item.tag + ": " + item.msg);
                none = false;
            }
        }
        if (none) {
            say("    nothing logged");
        }
        // Cleared after printing, so the next call shows only what it logged itself.
        ShadowLog.clear();
    }

    private static void dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dialog without a title is a message, such as showMsg's; one with a title is a list,
        // such as the shop, whose items are printed with the indices clickOnItem takes.
        if (shadowOf(dialog).getTitle().length() == 0) {
            say("    dialog: " + shadowOf(dialog).getMessage());
        } else {
            say("    dialog: " + shadowOf(dialog).getTitle());
            CharSequence[] items = shadowOf(dialog).getItems();
            for (int i = 0; i < items.length; i++) {
                say("      " + i + ": " + items[i]);
            }
        }
        say("      button: " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    private void started() {
        IntentForResult started;
        // Each call removes one started activity and gives null once none is left, so the loop
        // prints every start since the last call.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            say("    started " + started.intent.getAction() + " for request " + started.requestCode
                    + (started.intent.getExtras() != null ? " " + started.intent.getExtras().toString() : ""));
        }
    }

    @Test
    public void playTheGame() throws InterruptedException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout player = new FrameLayout(activity);
        player.addView(new View(activity));
        activity.setContentView(player);

        // The store's console: the game's products, and one bought on this account earlier.
        BillingClient.addProduct("gems_consume_500", "500 Gems", "$4.99", 4990000);
        BillingClient.addProduct("gems_consume_100", "100 Gems", "$0.99", 990000);
        BillingClient.addProduct("noads_remove_ads", "No Ads", "$1.99", 1990000);
        BillingClient.addProduct("vip_pass", "VIP Pass", "$2.99", 2990000);
        try {
            // A vip_pass owned before the run, with purchaseState 1, which is PURCHASED in the
            // billing library.
            BillingClient.addOwnedPurchase(new Purchase(
                    "{\"productId\":\"vip_pass\",\"purchaseToken\":\"vip-token\",\"purchaseState\":1}", "c2lnbmF0dXJl"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        BillingCallbackUnity game = new BillingCallbackUnity() {
            @Override
            public void onConsumeFinished(String sku) {
                say("    game hears onConsumeFinished(" + sku + ")");
            }

            @Override
            public void onAcknowledgeFinished(String sku) {
                say("    game hears onAcknowledgeFinished(" + sku + ")");
            }
        };

        say("1. initPlugin (the game's public key is not in this project: a placeholder)");
        // Starts the billing connection, whose answer the store only posts, so billing is not
        // ready until idle().
        PluginFunc.initPlugin(activity, "GAME_PUBLIC_KEY_PLACEHOLDER", game);
        started();
        say("3. queryINAPP before billing is connected");
        PluginFunc.queryINAPP(Arrays.asList("gems_consume_100"));
        // Shows the connecting message, because the posted connection answer has not run yet.
        dialog();
        say("2. billing connects and restores owned purchases");
        // Runs the posted connection answer, and with it the restore of owned purchases.
        idle();
        logs();

        say("3. queryINAPP");
        PluginFunc.queryINAPP(Arrays.asList("gems_consume_500", "gems_consume_100", "noads_remove_ads", "vip_pass"));
        idle();
        dialog();
        AlertDialog shop = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        say("4. buy 100 Gems (the store stand-in answers unpaid)");
        // No purchase was set with setNextPurchase, so the store answers USER_CANCELED and the log
        // shows the cancelled flow.
        shadowOf(shop).clickOnItem(0);
        idle();
        logs();
        say("4. buy VIP Pass, owned already");
        // The store answers ITEM_ALREADY_OWNED for any product still in its owned map; vip_pass
        // stays there, since only a consume removes a purchase.
        shadowOf(shop).clickOnItem(1);
        idle();
        dialog();

        say("14. areSubscriptionsSupported, before and after a new BillingManager connects");
        // A second manager with its own posted connection: isFeatureSupported answers
        // SERVICE_DISCONNECTED before idle() and OK for subscriptions after it.
        BillingManager billing = new BillingManager(activity, "GAME_PUBLIC_KEY_PLACEHOLDER", game);
        say("    " + billing.areSubscriptionsSupported());
        idle();
        say("    " + billing.areSubscriptionsSupported());
        billing.destroy();
        // Drops what this manager's connection and destroy logged, so step 5 shows only
        // destroyBilling's lines.
        ShadowLog.clear();

        say("5. destroyBilling");
        PluginFunc.destroyBilling();
        logs();

        say("6. showMsg");
        PluginFunc.showMsg(activity, "Level cleared!");
        dialog();

        say("7. initAds in test mode");
        PluginFunc.initAds("banner-unit", "interstitial-unit", true);
        // Test mode is expected to add one test device id to the request configuration.
        say("    test devices: " + MobileAds.getRequestConfiguration().getTestDeviceIds());
        logs();

        say("8. loadAdBanner");
        PluginFunc.loadAdBanner();
        // False until idle() runs the posted load answer.
        say("    received before the answer: " + PluginFunc.didReceiveAdBanner());
        idle();
        say("    received after the answer: " + PluginFunc.didReceiveAdBanner());
        // The view the plug-in added after the leaf view is the player's child 1, and the banner
        // is its child 0.
        View banner = ((ViewGroup) player.getChildAt(1)).getChildAt(0);
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        say("    banner " + banner.getClass().getSimpleName() + " in the player's view, rules bottom="
                + rules[RelativeLayout.ALIGN_PARENT_BOTTOM] + " centre=" + rules[RelativeLayout.CENTER_IN_PARENT]
                + ", visible=" + (banner.getVisibility() == View.VISIBLE));
        PluginFunc.showAdBanner(true);
        say("    showAdBanner(true): visible=" + (banner.getVisibility() == View.VISIBLE));
        PluginFunc.showAdBanner(false);
        say("    showAdBanner(false): visible=" + (banner.getVisibility() == View.VISIBLE));

        ViewGroup content = activity.findViewById(android.R.id.content);
        say("9. loadAdInterstitial, then showAdInterstitial");
        PluginFunc.loadAdInterstitial();
        idle();
        PluginFunc.showAdInterstitial();
        // Minus one for the player view, so 1 means the interstitial was shown.
        say("    views over the game: " + (content.getChildCount() - 1));
        // Removes the interstitial's view, so the next count starts from the player alone.
        content.removeViewAt(1);
        say("9. an interstitial without an id fails to load, then showAdInterstitial");
        // With an empty interstitial id the load fails and show adds nothing, so the count below
        // is expected to print 0.
        PluginFunc.initAds("banner-unit", "", false);
        PluginFunc.loadAdInterstitial();
        idle();
        PluginFunc.showAdInterstitial();
        say("    views over the game: " + (content.getChildCount() - 1));
        ShadowLog.clear();

        say("10. showLeaderboard signed out");
        PluginFunc.showLeaderboard("");
        logs();
        say("11. reportScore signed out");
        PluginFunc.reportScore(700, "leaderboard_high_score");
        logs();
        say("12. gamePause(false) signed out");
        PluginFunc.gamePause(false);
        idle();
        logs();

        say("    the player completes the sign-in screen");
        // Signs the player in, so the score and leaderboard calls below take their signed-in path.
        GoogleSignIn.completeSignIn("player");
        say("11. reportScore(1200, leaderboard_high_score)");
        PluginFunc.reportScore(1200, "leaderboard_high_score");
        logs();
        say("10. showLeaderboard(\"\") and showLeaderboard(leaderboard_high_score)");
        PluginFunc.showLeaderboard("");
        idle();
        // Prints the all-leaderboards screen; the next started() prints the single board with its
        // extras, which carry the reported scores.
        started();
        PluginFunc.showLeaderboard("leaderboard_high_score");
        idle();
        started();
        say("12. gamePause(true), then gamePause(false)");
        PluginFunc.gamePause(true);
        PluginFunc.gamePause(false);
        idle();
        logs();

        say("13. AdCrashGuard");
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Set before install() so that crashes the guard does not keep reach this printing
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> say("    the previous handler gets: " + e));
        AdCrashGuard.install();
        RuntimeException draw = new RuntimeException("Software rendering doesn't support hardware bitmaps");
        draw.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("android.graphics.BaseCanvas", "throwIfHwBitmapInSwMode", "BaseCanvas.java", 1)});
        HandlerThread drawing = new HandlerThread("drawing");
        drawing.start();
        Handler handler = new Handler(drawing.getLooper());
        CountDownLatch next = new CountDownLatch(1);
        // The first message queues the next one and then throws the wrapped drawing crash; the
        // next message counting down shows that the looper went on.
        handler.post(() -> {
            handler.post(next::countDown);
            // Wrapping puts the BaseCanvas frame on the cause, as crashIn in AdCrashGuardTest
            // does.
            throw new IllegalStateException(draw);
        });
        say("    the drawing thread runs its next message: " + next.await(5, TimeUnit.SECONDS));
        say("    after an ad drawing crash, detected: " + AdCrashGuard.wasAdCrashDetected());
        AdCrashGuard.reset();
        say("    after reset, detected: " + AdCrashGuard.wasAdCrashDetected());
        // Stops the drawing thread's looper.
        drawing.quitSafely();
        // Not an ad crash, so it goes on to the printing handler, and the flag reset above stays
        // false.
        Thread other = new Thread(() -> { throw new ArithmeticException("/ by zero"); });
        other.start();
        other.join();
        say("    after another crash, detected: " + AdCrashGuard.wasAdCrashDetected());
        logs();
        // Puts back the handler that was in place before this step.
        Thread.setDefaultUncaughtExceptionHandler(original);

        // The default configuration is a normal screen, for which AdsTest expects false.
        say("14. isTablet: " + AdManager.isTablet(activity));
    }
}
