// Stand-in for Google Sign-In (not served here): the sign-in screen's intent, and a silent
// sign-in that succeeds only when the device is signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        Log.i("GoogleSignIn", account != null ? "silent sign-in as " + account : "silent sign-in failed: signed out");
        return new Task<>(account != null, account);
    }
}
