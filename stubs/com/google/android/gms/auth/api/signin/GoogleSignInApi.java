/* Stand-in for Google Play services' GoogleSignInApi (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /**
     * The account chooser's result: a chosen name gives a success with that account, which is now
     * signed in; no name, a failure that says so; no data, null.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String name = data.getStringExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return new GoogleSignInResult(new Status(12501, "no account was chosen"), null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(name);
        GoogleSignIn.remember(account);
        return new GoogleSignInResult(new Status(0, null), account);
    }
}
