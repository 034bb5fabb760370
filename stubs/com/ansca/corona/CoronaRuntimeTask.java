/*
 * Stand-in for the Corona host's CoronaRuntimeTask: work that runs on the Lua side.
 */
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
