/*
 * Stand-in for JNLua's JavaFunction (JNLua is not served by any registry): a Java function that
 * Lua can call. invoke finds its arguments at stack indices 1..n and returns how many values it
 * pushed as results.
 */
package com.naef.jnlua;

public interface JavaFunction {
    int invoke(LuaState L);
}
