// Stand-in for Google Sign-In (not served here): the account signed in on this device.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
