/* Stand-in for Google Play services' Achievement: one achievement as the player has it (see AchievementsClient). */
package com.google.android.gms.games.achievement;

import android.net.Uri;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String id;
    private final int type;
    private final int state;
    private final int current_steps;
    private final int total_steps;
    private final long last_updated;

    public Achievement(String id, int type, int state, int currentSteps, int totalSteps, long lastUpdated) {
        this.id = id;
        this.type = type;
        this.state = state;
        current_steps = currentSteps;
        total_steps = totalSteps;
        last_updated = lastUpdated;
    }

    public String getAchievementId() {
        return id;
    }

    /** The server has no names of its own: the id. */
    public String getName() {
        return id;
    }

    /**
     * Always empty here, and getXpValue always gives 0, whereas Play services gives the
     * description and XP set in the achievement's definition.
     */
    public String getDescription() {
        return "";
    }

    public Uri getRevealedImageUri() {
        return Uri.EMPTY;
    }

    public Uri getUnlockedImageUri() {
        return Uri.EMPTY;
    }

    public long getXpValue() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public int getCurrentSteps() {
        return current_steps;
    }

    public int getTotalSteps() {
        return total_steps;
    }

    public String getFormattedCurrentSteps() {
        return Integer.toString(current_steps);
    }

    public String getFormattedTotalSteps() {
        return Integer.toString(total_steps);
    }

    public long getLastUpdatedTimestamp() {
        return last_updated;
    }
}
