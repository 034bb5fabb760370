/*
 * Stand-in for Google Play services' sign-in (sign-in services are not rebuilt: see README). The
 * account signed in last is kept in the app's SharedPreferences; signing out forgets it. The
 * account chooser is Play services' own screen and is not rebuilt: its result is the user's part,
 * an Intent whose extra EXTRA_ACCOUNT_NAME carries the chosen account's name (none: no account
 * chosen), handed back through the activity result of ACTION_SIGN_IN.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_NAME = "account_name";
    private static final String ACCOUNT = "account";
    private static Context app;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /** Keeps account as the one signed in last; null forgets it. */
    static void remember(GoogleSignInAccount account) {
        preferences(app).edit().putString(ACCOUNT, account == null ? null : account.getEmail()).commit();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = preferences(context).getString(ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        app = context.getApplicationContext();
        return new GoogleSignInClient(app);
    }
}
