// Stand-in for Google Sign-In (not served here). The device is signed out until the user completes
// the sign-in screen: completeSignIn plays that user's part, for the example and tests, and
// signOut undoes it. The app never calls either.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {
    private static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static void completeSignIn(String accountName) {
        signedIn = new GoogleSignInAccount(accountName);
    }

    public static void signOut() {
        signedIn = null;
    }
}
