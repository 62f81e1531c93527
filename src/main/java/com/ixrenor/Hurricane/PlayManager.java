/*
 * Wraps Google Sign-In with the games sign-in option and the Play Games leaderboards client for
 * the activity it is given. The constructor builds the sign-in client and immediately starts the
 * interactive sign-in activity; gamePause re-runs a silent sign-in when play resumes and an
 * account is present. showLeaderboard and reportScore first check the last signed-in account and
 * only log when there is none. The leaderboard ids they receive are names of string resources,
 * resolved at call time to the actual leaderboard id.
 */
package com.ixrenor.Hurricane;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PlayManager {

    // Client used to sign in with Google APIs
    private GoogleSignInClient mGoogleSignInClient;

    private LeaderboardsClient mLeaderboardsClient;

    // Request code passed with the sign-in intent to startActivityForResult.
    private final static int RC_SIGN_IN = 9001;

    private Activity activity;

    public PlayManager(Activity activity) {

        this.activity = activity;
        mGoogleSignInClient = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        // Starts the interactive sign-in on every construction, without first trying a silent
        // sign-in.
        signIn();
    }

    public void gamePause(final boolean isPause) {
        // Acts only on resume (isPause false) and only when an account is already stored; pausing
        // does nothing.
        if (!isPause && isSignedIn())
            signInSilently();
    }

    /**
     * Try to sign in without displaying dialogs to the user.
     *
     * <p>If the user has already signed in previously, it will not show dialog.</p>
     */
    private void signInSilently() {
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                // Success or failure of the silent sign-in changes nothing in this class.
                task.isSuccessful();
            }
        });
    }

    /**
     * Start a sign in activity.
     */
    private void signIn() {
        final Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The intent is built on the calling thread, and the activity is started on the UI thread.
        activity.runOnUiThread(() -> activity.startActivityForResult(signInIntent, RC_SIGN_IN));
    }

    /**
     * Returns whether a Google account is currently signed in.
     */
    private boolean isSignedIn() {
        // Relies on the account cached by Google Sign-In, not on a fresh sign-in check.
        return (GoogleSignIn.getLastSignedInAccount(activity) != null);
    }

    public void showLeaderboard(final String leaderboardId) {

        if (!isSignedIn()) {
            Log.i("Unity", "showLeaderboard " + leaderboardId + ", but not sign in ...");
            return;
        }

        // show leaderboard
        if (leaderboardId == null || leaderboardId.isEmpty()) {
            // A null or empty id opens the list of all leaderboards instead of a single one.
            Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                    .getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, 8888666);
                        }
                    });
        } else {
            // Looks up a string resource named leaderboardId; an unknown name gives id 0, and
            // getString then throws Resources.NotFoundException.
            int resId = activity.getResources().getIdentifier(leaderboardId, "string", activity.getPackageName());
            Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                    .getLeaderboardIntent(activity.getResources().getString(resId))
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, 8888777);
                        }
                    });
        }
    }

    public void reportScore(int score, String leaderboardId) {

        if (!isSignedIn()) {
            Log.i("Unity", "reportScore, but not sign in ...");
            return;
        }

        // Same resource-name lookup as showLeaderboard; submitScore sends the score without
        // waiting for or checking a result.
        int resId = activity.getResources().getIdentifier(leaderboardId, "string", activity.getPackageName());
        Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity))
                .submitScore(activity.getResources().getString(resId), score);
    }
}
