/* Stand-in for Google Play services' Status: a status code (0 is success) and its message. */
package com.google.android.gms.common.api;

public class Status {
    private final int status_code;
    private final String status_message;

    public Status(int statusCode, String statusMessage) {
        status_code = statusCode;
        status_message = statusMessage;
    }

    public boolean isSuccess() {
        return status_code == 0;
    }

    public String getStatusMessage() {
        return status_message;
    }
}
