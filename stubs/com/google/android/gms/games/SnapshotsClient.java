/*
 * Stand-in for Google Play services' SnapshotsClient, backed by the stand-in GamesServer: saved
 * games by name, each with its bytes, description and last-modified time. Opening a missing one
 * without create fails with status 26570 (snapshot not found); with create it opens an empty one,
 * stored when committed. The saved-games screen is Play services' own and is not rebuilt: its
 * Intent is only started.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

public class SnapshotsClient {
    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    private final GamesServer.Player player;

    SnapshotsClient(GamesServer.Player player) {
        this.player = player;
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        Snapshot saved = player.saved_games.get(name);
        if (saved == null && !createIfNotFound) {
            return new Task<>(null, new ApiException(26570, "snapshot not found: " + name));
        }
        SnapshotMetadata metadata = saved != null ? saved.getMetadata()
                : new SnapshotMetadata(name, "", System.currentTimeMillis());
        byte[] bytes = saved != null ? saved.getSnapshotContents().readFully() : new byte[0];
        return new Task<>(new DataOrConflict<>(new Snapshot(metadata, new SnapshotContents(bytes))), null);
    }

    /** Stores the bytes written and the description changed, if any; answers the new metadata. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata old = snapshot.getMetadata();
        String description = change.getDescription() != null ? change.getDescription() : old.getDescription();
        SnapshotMetadata metadata = new SnapshotMetadata(old.getUniqueName(), description, System.currentTimeMillis());
        player.saved_games.put(old.getUniqueName(),
                new Snapshot(metadata, new SnapshotContents(snapshot.getSnapshotContents().readFully())));
        return new Task<>(metadata, null);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return new Task<>(null, null);
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return new Task<>(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title), null);
    }
}
