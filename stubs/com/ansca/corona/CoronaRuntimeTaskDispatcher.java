/*
 * Stand-in for the Corona host's CoronaRuntimeTaskDispatcher: send() queues a task on the main
 * looper, so it runs on the Lua side after the current Lua call returns. A Lua error in a task is
 * printed with its message and the run goes on.
 */
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

public class CoronaRuntimeTaskDispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CoronaRuntime runtime;

    CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    public void send(final CoronaRuntimeTask task) {
        handler.post(() -> runtime.run(() -> task.executeUsing(runtime)));
    }
}
