package com.cydenia.bubbu;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

/**
 * The app's start: when the Corona runtime loads, before main.lua runs, registers the app's Lua
 * functions as the globals "Chartboost" and "Fyber".
 */
public class CoronaApplication extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
            @Override
            public void onLoaded(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                L.register(new ChartboostLuaFunction());
                L.register(new FyberLuaFunction());
            }

            @Override
            public void onStarted(CoronaRuntime runtime) {
            }

            @Override
            public void onSuspended(CoronaRuntime runtime) {
            }

            @Override
            public void onResumed(CoronaRuntime runtime) {
            }

            @Override
            public void onExiting(CoronaRuntime runtime) {
            }
        });
    }
}
