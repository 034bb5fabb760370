/* Stand-in for Google Play services' Scope: an OAuth scope that sign-in asks for. */
package com.google.android.gms.common.api;

public final class Scope {
    private final String scope_uri;

    public Scope(String scopeUri) {
        scope_uri = scopeUri;
    }
}
