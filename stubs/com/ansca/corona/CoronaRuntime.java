/*
 * Stand-in for the Corona runtime (an engine: not rebuilt). It holds the Lua state, the Lua-side
 * Runtime object (addEventListener, removeEventListener, and dispatchEvent, which calls the
 * listeners of event.name), and Corona's way of loading plugins: require "plugin.x.y" creates
 * plugin.x.y.LuaLoader and calls its invoke with the module name at stack index 1; the value it
 * leaves is what require returns. A Lua error is printed with its message and the run goes on.
 */
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    private static final String HOST_LUA = String.join("\n",
            "table.insert(package.searchers, ...)",
            "local listeners = {}",
            "Runtime = {}",
            "function Runtime:addEventListener(name, listener)",
            "  listeners[name] = listeners[name] or {}",
            "  table.insert(listeners[name], listener)",
            "end",
            "function Runtime:removeEventListener(name, listener)",
            "  for i, f in ipairs(listeners[name] or {}) do",
            "    if f == listener then table.remove(listeners[name], i) return end",
            "  end",
            "end",
            "function Runtime:dispatchEvent(event)",
            "  for _, f in ipairs({table.unpack(listeners[event.name] or {})}) do f(event) end",
            "end");

    private final LuaState L = new LuaState();

    CoronaRuntime() {
        L.load(HOST_LUA, "=corona");
        L.pushJavaFunction(new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                String name = L.checkString(1);
                try {
                    Class<?> loader = Class.forName(name + ".LuaLoader", true, CoronaRuntime.class.getClassLoader());
                    L.pushJavaFunction((JavaFunction) loader.getDeclaredConstructor().newInstance());
                } catch (ClassNotFoundException e) {
                    L.pushString("\n\tno plugin class '" + name + ".LuaLoader'");
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                return 1;
            }
        });
        L.call(1, 0);
    }

    public LuaState getLuaState() {
        return L;
    }

    /** Runs work on the Lua side; a Lua error is printed and the stack is set back. */
    void run(Runnable work) {
        int top = L.getTop();
        try {
            work.run();
        } catch (RuntimeException e) {
            System.out.println("Lua error: " + e.getMessage());
            L.pop(L.getTop() - top);
        }
    }

    void runScript(final String chunk, final String chunkname) {
        run(() -> {
            L.load(chunk, chunkname);
            L.call(0, 0);
        });
    }
}
