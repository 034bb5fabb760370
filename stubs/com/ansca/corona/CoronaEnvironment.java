/*
 * Stand-in for the Corona host's CoronaEnvironment: the current CoronaActivity and the runtime
 * listeners, which stay registered for the life of the process.
 */
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoronaEnvironment {
    static final List<CoronaRuntimeListener> listeners = new CopyOnWriteArrayList<>();
    static CoronaActivity activity;

    /** Null while no CoronaActivity is alive. */
    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    public static Context getApplicationContext() {
        return activity == null ? null : activity.getApplicationContext();
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }
}
