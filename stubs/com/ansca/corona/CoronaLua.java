/*
 * Stand-in for the Corona host's CoronaLua helpers: references to Lua values in the registry.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua {
    /** A reference to the value at index. */
    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    /** Releases a reference; -1 (no reference) is ignored. */
    public static void deleteRef(LuaState L, int ref) {
        if (ref != -1) {
            L.unref(LuaState.REGISTRYINDEX, ref);
        }
    }
}
