/*
 * Stand-in for Google Play services' LeaderboardsClient, backed by the stand-in GamesServer, which
 * keeps the best (highest) score per leaderboard. The leaderboards screen is Play services' own and
 * is not rebuilt: its Intent is only started.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    private final GamesServer.Player player;

    LeaderboardsClient(GamesServer.Player player) {
        this.player = player;
    }

    public void submitScore(String leaderboardId, long score) {
        player.best_scores.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return new Task<>(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId), null);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return new Task<>(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"), null);
    }
}
