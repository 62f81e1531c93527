/*
 * Test bodies call startPlugin after freshPlugin has run. They call idle() whenever answers posted
 * to the main looper must arrive, and they read results through latestDialog, messageOf, and the
 * consumed and acknowledged lists that callback fills.
 */
package com.ixrenor.Hurricane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A fresh plug-in in a fresh game activity for every test: the activity holds a leaf view, as
 * Unity's player view does, and the store, sign-in and PluginFunc's single instance are reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected Activity activity;
    protected final List<String> consumed = new ArrayList<>();
    protected final List<String> acknowledged = new ArrayList<>();
    /**
     * Records, in order, the SKU of each consume or acknowledge that the plug-in reports to the
     * game.
     */
    protected final BillingCallbackUnity callback = new BillingCallbackUnity() {
        @Override
        public void onConsumeFinished(String sku) {
            consumed.add(sku);
        }

        @Override
        public void onAcknowledgeFinished(String sku) {
            acknowledged.add(sku);
        }
    };

    @Before
    public void freshPlugin() throws Exception {
        // Clears PluginFunc's static Instance by reflection, so that each test's initPlugin starts
        // without an earlier test's instance.
        Field instance = PluginFunc.class.getDeclaredField("Instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The store's catalogue, owned purchases and next purchase are static and would otherwise
        // outlive a test.
        BillingClient.resetStore();
        GoogleSignIn.signOut();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Content's child 0 becomes this FrameLayout with one leaf view, the layout that AdsTest's
        // banner() walks.
        FrameLayout player = new FrameLayout(activity);
        player.addView(new View(activity));
        activity.setContentView(player);
    }

    protected void startPlugin(String publicKey) {
        PluginFunc.initPlugin(activity, publicKey, callback);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
