/*
 * Stand-in for Google Play services' GoogleApiClient (Play services can't be had here: see README).
 * connect() connects it with the account signed in last as its default account;
 * clearDefaultAccountAndReconnect() clears that account and answers a success Status.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GoogleApiClient {
    private final Context context;
    private boolean connected = false;
    private GoogleSignInAccount default_account;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }

    public void connect() {
        connected = true;
        default_account = GoogleSignIn.getLastSignedInAccount(context);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        default_account = null;
        return new PendingResult<>(new Status(0, null));
    }
}
