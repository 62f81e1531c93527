// Stand-in for Google Play Games (not served here): it plays the game's leaderboard server, which
// keeps the scores submitted to each leaderboard id. The intent for one board carries its id
// (EXTRA_LEADERBOARD_ID) and its scores (EXTRA_SCORES); the intent for all boards carries a Bundle
// (EXTRA_LEADERBOARDS) of every board's scores by id.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    public static final String EXTRA_SCORES = "scores";
    public static final String EXTRA_LEADERBOARDS = "leaderboards";

    private static final Map<String, List<Long>> boards = new LinkedHashMap<>();

    LeaderboardsClient() {
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        Bundle all = new Bundle();
        for (String id : boards.keySet()) {
            all.putLongArray(id, scoresOf(id));
        }
        return new Task<>(true, new Intent(ACTION_SHOW_ALL_LEADERBOARDS).putExtra(EXTRA_LEADERBOARDS, all));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return new Task<>(true, new Intent(ACTION_SHOW_LEADERBOARD)
                .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
                .putExtra(EXTRA_SCORES, scoresOf(leaderboardId)));
    }

    public void submitScore(String leaderboardId, long score) {
        boards.computeIfAbsent(leaderboardId, id -> new ArrayList<>()).add(score);
        Log.i("Games", "score " + score + " submitted to " + leaderboardId);
    }

    private static long[] scoresOf(String leaderboardId) {
        List<Long> scores = boards.getOrDefault(leaderboardId, new ArrayList<>());
        long[] held = new long[scores.size()];
        for (int i = 0; i < held.length; i++) {
            held[i] = scores.get(i);
        }
        return held;
    }
}
