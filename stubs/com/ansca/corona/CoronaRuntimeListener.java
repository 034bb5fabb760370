/*
 * Stand-in for the Corona host's CoronaRuntimeListener (the Corona runtime is an engine and is not
 * rebuilt). CoronaActivity calls onLoaded when the runtime is created, before main.lua runs;
 * onStarted after main.lua ran; onSuspended on pause; onResumed on the resume that follows; and
 * onExiting when the activity is destroyed.
 */
package com.ansca.corona;

public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
