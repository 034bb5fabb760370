/*
 * Stand-in for the Mobvista SDK (an ad service: not rebuilt). init(config, context) marks it
 * initialised for that app; the ad handlers load only then. The user's consent given with
 * setUserPrivateInfoType is kept per key.
 */
package com.mobvista.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobVistaSDK {
    private final Map<String, Integer> private_info = new HashMap<>();
    private Map<String, String> config;
    private Context initialized_app;

    public Map<String, String> getMVConfigurationMap(String appId, String apiKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", apiKey);
        return map;
    }

    public void setUserPrivateInfoType(Context context, String key, int status) {
        private_info.put(key, status);
    }

    /** The consent kept for key (1 granted, 0 denied), or null when none was given. */
    public Integer getUserPrivateInfoType(String key) {
        return private_info.get(key);
    }

    public void init(Map<String, String> config, Context context) {
        this.config = config;
        initialized_app = context.getApplicationContext();
    }

    /** Null when the SDK is initialised for the context's app, else why an ad can't load. */
    public String notInitializedReason(Context context) {
        return (initialized_app != null && initialized_app == context.getApplicationContext())
                ? null : "MobVista SDK is not initialized";
    }
}
