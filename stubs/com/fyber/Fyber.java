/*
 * Stand-in for the Fyber SDK's entry point (an ad service: not rebuilt). with(appId, activity)
 * .withSecurityToken(token).start() starts it and returns its settings; an empty app id is
 * rejected with IllegalArgumentException.
 */
package com.fyber;

import android.app.Activity;

public class Fyber {
    private final String app_id;
    private String security_token = "";

    private Fyber(String appId) {
        app_id = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    public Fyber withSecurityToken(String token) {
        security_token = token;
        return this;
    }

    public Settings start() {
        if (app_id == null || app_id.isEmpty()) {
            throw new IllegalArgumentException("Fyber: app id is empty");
        }
        return new Settings();
    }

    public static class Settings {
        private boolean notify_on_completion = true;
        private boolean notify_on_reward = true;

        public Settings notifyUserOnCompletion(boolean notify) {
            notify_on_completion = notify;
            return this;
        }

        public Settings notifyUserOnReward(boolean notify) {
            notify_on_reward = notify;
            return this;
        }
    }
}
