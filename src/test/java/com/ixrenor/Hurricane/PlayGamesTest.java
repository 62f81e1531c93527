/*
 * Checks the Play Games calls of PluginFunc by the activities they start for a result. nextStarted
 * idles the main looper and then takes the next started activity, or null if there is none, so
 * each call drains one start. Tests first take the sign-in screen that initPlugin starts;
 * GoogleSignIn.completeSignIn then moves them from signed out to signed in.
 */
package com.ixrenor.Hurricane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class PlayGamesTest extends PluginTestBase {

    private static final String BOARD = "leaderboard_high_score";
    private static final String BOARD_ID = "hurricane_high_score";

    private IntentForResult nextStarted() {
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void initPluginLaunchesTheSignInScreen() {
        startPlugin("key");
        IntentForResult started = nextStarted();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
        assertEquals(9001, started.requestCode);
    }

    @Test
    public void leaderboardsShowOnlyWhenSignedIn() {
        startPlugin("key");
        // Takes the sign-in screen off the queue, so the null below shows that neither leaderboard
        // call started anything.
        nextStarted();
        PluginFunc.showLeaderboard("");
        PluginFunc.showLeaderboard(BOARD);
        assertNull(nextStarted());

        GoogleSignIn.completeSignIn("player");
        PluginFunc.showLeaderboard("");
        IntentForResult all = nextStarted();
        assertEquals(LeaderboardsClient.ACTION_SHOW_ALL_LEADERBOARDS, all.intent.getAction());
        assertEquals(8888666, all.requestCode);

        PluginFunc.showLeaderboard(BOARD);
        IntentForResult one = nextStarted();
        // The board name leaderboard_high_score is expected to map to the id hurricane_high_score.
        assertEquals(BOARD_ID, one.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        assertEquals(8888777, one.requestCode);
    }

    @Test
    public void reportedScoreIsOnItsBoardOnlyWhenSignedIn() {
        startPlugin("key");
        nextStarted();
        // Reported while signed out, so this score must not appear among the scores below.
        PluginFunc.reportScore(4321, BOARD);
        GoogleSignIn.completeSignIn("player");
        PluginFunc.reportScore(1234, BOARD);

        PluginFunc.showLeaderboard(BOARD);
        long[] scores = nextStarted().intent.getLongArrayExtra(LeaderboardsClient.EXTRA_SCORES);
        // 1234 is expected as the board's last score.
        assertEquals(1234L, scores[scores.length - 1]);
        assertTrue(Arrays.stream(scores).noneMatch(s -> s == 4321L));
    }

    @Test
    public void resumingSignedInSignsInSilently() {
        startPlugin("key");
        GoogleSignIn.completeSignIn("player");
        ShadowLog.clear();
        PluginFunc.gamePause(true);
        // Pausing logs no sign-in; resuming while signed in logs a silent sign-in as the signed-in
        // player.
        assertTrue(ShadowLog.getLogsForTag("GoogleSignIn").isEmpty());
        PluginFunc.gamePause(false);
        assertEquals("silent sign-in as player", ShadowLog.getLogsForTag("GoogleSignIn").get(0).msg);
    }
}
