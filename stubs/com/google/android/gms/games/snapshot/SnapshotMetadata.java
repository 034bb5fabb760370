/*
 * Stand-in for Google Play services' SnapshotMetadata: a saved game's name, description and
 * last-modified time. The stand-in server keeps no game details (getGame is null).
 */
package com.google.android.gms.games.snapshot;

import android.os.Build;

public class SnapshotMetadata {
    private final String unique_name;
    private final String description;
    private final long last_modified;

    public SnapshotMetadata(String uniqueName, String description, long lastModified) {
        unique_name = uniqueName;
        this.description = description;
        last_modified = lastModified;
    }

    public String getSnapshotId() {
        return unique_name;
    }

    public String getUniqueName() {
        return unique_name;
    }

    public String getTitle() {
        return unique_name;
    }

    public String getDescription() {
        return description;
    }

    public long getLastModifiedTimestamp() {
        return last_modified;
    }

    public Object getGame() {
        return null;
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    public boolean hasChangePending() {
        return false;
    }
}
