package com.cydenia.utils;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.Hashtable;
import java.util.Map;

/**
 * Passes data between the plugins and Lua. Events are queued to the Lua side and run after the
 * current Lua call returns, so they may be sent from the UI thread; without an activity they are
 * dropped. Java values become Lua values: a Hashtable a table, Integer keys numbers, Boolean,
 * Number and String keep their types, a byte[] becomes a Lua string, anything else its toString().
 */
public class lua_utils {
    private static final String TAG = "lua_utils";
    public static boolean debug_mode = false;

    private static void print_debug(String msg) {
        if (debug_mode)
            System.out.println(TAG + ": " + msg);
    }

    private static void post(CoronaRuntimeTask task) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("no activity");
            return;
        }
        activity.getRuntimeTaskDispatcher().send(task);
    }

    private static void push_value(LuaState L, Object value) {
        if (value instanceof Map) {
            L.newTable();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                push_value(L, entry.getKey());
                push_value(L, entry.getValue());
                L.setTable(-3);
            }
        } else if (value instanceof Boolean) {
            L.pushBoolean((Boolean) value);
        } else if (value instanceof Number) {
            L.pushNumber(((Number) value).doubleValue());
        } else if (value instanceof byte[]) {
            L.pushByteArray((byte[]) value);
        } else {
            L.pushString(value.toString());
        }
    }

    /** Runtime:dispatchEvent(event); the table carries the event's "name". */
    public static void sendRuntimeEvent(final Hashtable<Object, Object> event) {
        post(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                L.getGlobal("Runtime");
                L.getField(-1, "dispatchEvent");
                L.pushValue(-2);
                push_value(L, event);
                L.call(2, 0);
                L.pop(1);
            }
        });
    }

    /** Calls the Lua function held by ref with the event table; once: then releases ref. */
    private static void call(final int ref, final Hashtable<Object, Object> event, final boolean once) {
        post(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                L.rawGet(LuaState.REGISTRYINDEX, ref);
                push_value(L, event);
                if (once)
                    CoronaLua.deleteRef(L, ref);
                L.call(1, 0);
            }
        });
    }

    /** Calls the Lua function held by ref with the event table. */
    public static void dispatchEvent(int ref, Hashtable<Object, Object> event) {
        call(ref, event, false);
    }

    /**
     * A copy of the Lua table at index (no table: empty), read later, off the Lua thread too.
     * Booleans, numbers and strings are kept; each getter also reads the other two forms.
     */
    public static class lua_params {
        private final Hashtable<String, Object> values = new Hashtable<String, Object>();
        private final LuaState L;
        private final int index;

        public lua_params(LuaState L, int index) {
            this.L = L;
            this.index = index;
            if (L.type(index) == LuaType.TABLE) {
                L.pushNil();
                while (L.next(index)) {
                    String key = L.toString(-2);
                    LuaType type = L.type(-1);
                    if (key != null && type == LuaType.BOOLEAN)
                        values.put(key, L.toBoolean(-1));
                    else if (key != null && type == LuaType.NUMBER)
                        values.put(key, L.toNumber(-1));
                    else if (key != null && type == LuaType.STRING)
                        values.put(key, L.toString(-1));
                    L.pop(1);
                }
            }
        }

        /** A reference to the function under key, or null; call only while the table is on the stack. */
        public Integer get_function_ref(String key) {
            Integer ref = null;
            if (L.type(index) == LuaType.TABLE) {
                L.getField(index, key);
                if (L.type(-1) == LuaType.FUNCTION)
                    ref = CoronaLua.newRef(L, -1);
                L.pop(1);
            }
            return ref;
        }

        public String get_string(String key) {
            Object value = values.get(key);
            if (value instanceof Double && (Double) value == Math.rint((Double) value))
                return Long.toString(((Double) value).longValue());
            return (value == null) ? null : value.toString();
        }

        /** Absent: false; "true" or a non-zero number: true. */
        public boolean get_boolean(String key) {
            Object value = values.get(key);
            if (value instanceof Boolean)
                return (Boolean) value;
            if (value instanceof Double)
                return (Double) value != 0;
            return "true".equalsIgnoreCase((String) value);
        }

        /** Absent or not a number: null. */
        public Double get_double(String key) {
            Object value = values.get(key);
            if (value instanceof Double)
                return (Double) value;
            try {
                return (value instanceof String) ? Double.valueOf(((String) value).trim()) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public Integer get_integer(String key) {
            Double value = get_double(key);
            return (value == null) ? null : value.intValue();
        }

        public Long get_long(String key) {
            Double value = get_double(key);
            return (value == null) ? null : value.longValue();
        }

        public void print_params() {
            for (Map.Entry<String, Object> entry : values.entrySet())
                print_debug("param " + entry.getKey() + " = " + entry.getValue());
        }
    }

    /** Calls the Lua function held by ref once with {name = name, ...params}, then releases it. */
    public static class lua_listener {
        private final Hashtable<Object, Object> params = new Hashtable<Object, Object>();
        private final int ref;
        private final String name;

        public lua_listener(int ref, String name) {
            this.ref = ref;
            this.name = name;
        }

        public void add_event_param(String key, Object value) {
            params.put(key, value);
        }

        public void dispatch() {
            Hashtable<Object, Object> event = new Hashtable<Object, Object>();
            event.put("name", name);
            event.putAll(params);
            call(ref, event, true);
        }
    }
}
