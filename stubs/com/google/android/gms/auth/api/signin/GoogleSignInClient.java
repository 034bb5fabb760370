/* Stand-in for Google Play services' GoogleSignInClient (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /** Starts Play services' account chooser; see GoogleSignIn for its result. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /** Signs in without a screen: the account signed in last, else sign-in is required. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null ? new Task<>(account, null) : new Task<>(null, new ApiException(4, "sign in required"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.remember(null);
        return new Task<>(null, null);
    }
}
