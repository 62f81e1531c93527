/*
 * Drives the ad calls of PluginFunc in the activity from PluginTestBase and checks what they leave
 * behind: the MobileAds request configuration and log, the banner's layout rules and visibility,
 * the receive flag, and the number of views over the game. idle() runs the main looper so that
 * posted load answers arrive; each check made before it sees the state before any answer.
 */
package com.ixrenor.Hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

public class AdsTest extends PluginTestBase {

    private static final String TEST_DEVICE = "53A9178A932874C6955535DD5F32CBAE";

    private AdView banner() {
        // Content's child 0 is the player FrameLayout from PluginTestBase; the banner is child 0
        // of the last view added to that player.
        ViewGroup player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (AdView) ((ViewGroup) player.getChildAt(player.getChildCount() - 1)).getChildAt(0);
    }

    @Test
    public void testModeRegistersTheTestDeviceBeforeInitialising() {
        // Starts from an empty request configuration, set through a static call, so that test
        // device ids left by earlier calls don't count.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        startPlugin("key");
        PluginFunc.initAds("banner-unit", "interstitial-unit", false);
        assertTrue(MobileAds.getRequestConfiguration().getTestDeviceIds().isEmpty());

        // Cleared so that get(0) is the log of the test-mode initAds below.
        ShadowLog.clear();
        PluginFunc.initAds("banner-unit", "interstitial-unit", true);
        assertEquals(Collections.singletonList(TEST_DEVICE), MobileAds.getRequestConfiguration().getTestDeviceIds());
        assertEquals("initialised, test devices [" + TEST_DEVICE + "]", ShadowLog.getLogsForTag("MobileAds").get(0).msg);
    }

    @Test
    public void bannerIsAddedHiddenAtTheBottomCentreAndShownOnRequest() {
        startPlugin("key");
        // A show request made before any ad has arrived; the banner is still expected to be GONE
        // below.
        PluginFunc.showAdBanner(true);
        PluginFunc.initAds("banner-unit", "interstitial-unit", false);
        PluginFunc.loadAdBanner();

        AdView banner = banner();
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_IN_PARENT]);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(PluginFunc.didReceiveAdBanner());

        // Runs the posted load answer; only after it does didReceiveAdBanner become true.
        idle();
        assertTrue(PluginFunc.didReceiveAdBanner());
        PluginFunc.showAdBanner(true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        PluginFunc.showAdBanner(false);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void bannerWithoutAnIdIsNeverReceived() {
        startPlugin("key");
        PluginFunc.initAds("", "interstitial-unit", false);
        PluginFunc.loadAdBanner();
        idle();
        assertFalse(PluginFunc.didReceiveAdBanner());
    }

    @Test
    public void interstitialShowsOnlyAfterASuccessfulLoad() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        startPlugin("key");
        PluginFunc.initAds("banner-unit", "", false);
        PluginFunc.loadAdInterstitial();
        idle();
        PluginFunc.showAdInterstitial();
        // Only the player view: with an empty interstitial id the load fails, and show adds
        // nothing.
        assertEquals(1, content.getChildCount());

        PluginFunc.initAds("banner-unit", "interstitial-unit", false);
        PluginFunc.loadAdInterstitial();
        idle();
        PluginFunc.showAdInterstitial();
        // The player plus the interstitial's view.
        assertEquals(2, content.getChildCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenIsATablet() {
        assertTrue(AdManager.isTablet(activity));
    }

    @Test
    public void normalScreenIsNoTablet() {
        assertFalse(AdManager.isTablet(activity));
    }
}
