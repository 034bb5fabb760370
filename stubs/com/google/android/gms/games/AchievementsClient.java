/*
 * Stand-in for Google Play services' AchievementsClient, backed by the stand-in GamesServer. The
 * server has no definitions of the game's achievements: one that got steps is incremental, with
 * TOTAL_STEPS steps, and unlocks when they are reached; one only unlocked is a standard one. The
 * achievements screen is Play services' own and is not rebuilt: its Intent is only started.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
    static final int TOTAL_STEPS = 100;
    private final GamesServer.Player player;

    AchievementsClient(GamesServer.Player player) {
        this.player = player;
    }

    public void unlock(String id) {
        player.unlocked.add(id);
        player.achievements.put(id, System.currentTimeMillis());
    }

    public Task<Void> unlockImmediate(String id) {
        unlock(id);
        return new Task<>(null, null);
    }

    public void increment(String id, int steps) {
        incrementImmediate(id, steps);
    }

    /** True when the achievement is unlocked now. */
    public Task<Boolean> incrementImmediate(String id, int steps) {
        if (player.steps.merge(id, steps, Integer::sum) >= TOTAL_STEPS) {
            player.unlocked.add(id);
        }
        player.achievements.put(id, System.currentTimeMillis());
        return new Task<>(player.unlocked.contains(id), null);
    }

    /** The achievements this player has touched, in the order first touched. */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> loaded = new ArrayList<>();
        for (Map.Entry<String, Long> entry : player.achievements.entrySet()) {
            String id = entry.getKey();
            Integer steps = player.steps.get(id);
            int state = player.unlocked.contains(id) ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
            loaded.add(steps == null
                    ? new Achievement(id, Achievement.TYPE_STANDARD, state, 0, 0, entry.getValue())
                    : new Achievement(id, Achievement.TYPE_INCREMENTAL, state, Math.min(steps, TOTAL_STEPS), TOTAL_STEPS, entry.getValue()));
        }
        return new Task<>(new AnnotatedData<>(new AchievementBuffer(loaded)), null);
    }

    public Task<Intent> getAchievementsIntent() {
        return new Task<>(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"), null);
    }
}
