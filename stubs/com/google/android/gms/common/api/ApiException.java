/* Stand-in for Google Play services' ApiException: a failed call with its status code. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int status_code;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        status_code = statusCode;
    }

    public int getStatusCode() {
        return status_code;
    }
}
