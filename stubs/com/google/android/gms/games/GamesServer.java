/*
 * Stand-in for the game's server behind Play Games (a game's server is not rebuilt: see README):
 * per player, the achievements touched (unlocked ones and steps added), the best score per
 * leaderboard and the saved games by name, kept in memory while the process lives.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class GamesServer {
    static final class Player {
        /** Achievement id to the time it was last changed, in the order first touched. */
        final Map<String, Long> achievements = new LinkedHashMap<>();
        final Set<String> unlocked = new HashSet<>();
        final Map<String, Integer> steps = new HashMap<>();
        final Map<String, Long> best_scores = new HashMap<>();
        final Map<String, Snapshot> saved_games = new HashMap<>();
    }

    private static final Map<String, Player> players = new HashMap<>();

    static synchronized Player player(String account) {
        return players.computeIfAbsent(account, name -> new Player());
    }
}
