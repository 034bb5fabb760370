/*
 * Builds "gpgs_event" runtime events from up to five optional fields and sends them either through
 * a given lua_listener or through a shared runtime-event sender. The overloads come in pairs of
 * the same arity. Each listener variant copies its non-null fields into the listener and calls its
 * dispatch. When the listener is null, it falls back to the matching variant without a listener.
 * Null fields are omitted rather than stored, so receivers see only the keys that were set. The
 * pair taking a Hashtable as data differs: it puts the event name in the table itself and sends
 * through lua_utils, nesting the table under "data".
 */
package plugin.cydenia.gpgs;

import com.cydenia.utils.BL_Events;
import com.cydenia.utils.lua_utils;
import com.cydenia.utils.lua_utils.lua_listener;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

class GpgsEvent {
    private static final String TAG = "plugin.gpgs.event 1.01";
    /**
     * Passed as the event name to BL_Events.sendRuntimeEvent by the string-only overloads; the
     * Hashtable overloads put it under the "name" key instead.
     */
    private static final String event_name = "gpgs_event";
    /**
     * Read only by print_debug; being static, one switch covers every call.
     */
    static boolean debug_mode = false;    //Schalter für System-Konsolen-Debugging

    //___________________________________________________________________________
    //SPEZAIELLE FUNKTION ZUM AUSLÖSEN VON RUNTIME-EVENTS
    //___________________________________________________________________________

    static void dispatch(String action) {
        // A fresh map per call, so no parameters carry over between events. Example:
        // dispatch("login") sends {"action":"login"}, while dispatch(null) sends an empty map.
        Map<String, String> params = new HashMap<String, String>();

        if (null != action) {
            params.put("action", action);
        }


        BL_Events.sendRuntimeEvent(event_name, params);
    }

    static void dispatch(String action, lua_listener listener) {
        if (null != listener) {
            if (null != action) {
                listener.add_event_param("action", action);
            }

            // Parameters are added before dispatch so they are part of what the listener sends;
            // this path never reaches BL_Events.
            listener.dispatch();
        } else {
            // With no listener, the map variant of the same arity runs, so a null listener still
            // produces an event under event_name.
            dispatch(action);
        }
    }

    static void dispatch(String action, String status) {
        Map<String, String> params = new HashMap<String, String>();

        if (null != action) {
            params.put("action", action);
        }
        if (null != status) {
            params.put("status", status);
        }


        // Keys are fixed: "action", then "status"; a null status only drops its own key and leaves
        // "action" in place.
        BL_Events.sendRuntimeEvent(event_name, params);
    }

    static void dispatch(String action, String status, lua_listener listener) {
        if (null != listener) {
            if (null != action) {
                listener.add_event_param("action", action);
            }
            if (null != status) {
                listener.add_event_param("status", status);
            }

            listener.dispatch();
        } else {
            // Same fallback rule as the one-argument pair, keeping the listener and map paths in
            // step for each field count.
            dispatch(action, status);
        }
    }

    static void dispatch(String action, String status, String mode) {
        Map<String, String> params = new HashMap<String, String>();

        if (null != action) {
            params.put("action", action);
        }
        if (null != status) {
            params.put("status", status);
        }
        if (null != mode) {
            params.put("mode", mode);
        }


        BL_Events.sendRuntimeEvent(event_name, params);
    }

    static void dispatch(String action, String status, String mode, lua_listener listener) {
        if (null != listener) {
            if (null != action) {
                listener.add_event_param("action", action);
            }
            if (null != status) {
                listener.add_event_param("status", status);
            }
            if (null != mode) {
                listener.add_event_param("mode", mode);
            }

            listener.dispatch();
        } else {
            // Falls back to the three-field map variant, so "mode" is kept even when no listener
            // is given.
            dispatch(action, status, mode);
        }
    }

    static void dispatch(String action, String status, String mode, String info) {
        Map<String, String> params = new HashMap<String, String>();

        if (null != action) {
            params.put("action", action);
        }
        if (null != status) {
            params.put("status", status);
        }
        if (null != mode) {
            params.put("mode", mode);
        }
        if (null != info) {
            params.put("info", info);
        }


        BL_Events.sendRuntimeEvent(event_name, params);
    }

    static void dispatch(String action, String status, String mode, String info, lua_listener listener) {
        if (null != listener) {
            if (null != action) {
                listener.add_event_param("action", action);
            }
            if (null != status) {
                listener.add_event_param("status", status);
            }
            if (null != mode) {
                listener.add_event_param("mode", mode);
            }
            if (null != info) {
                listener.add_event_param("info", info);
            }

            listener.dispatch();
        } else {
            // Delegates to the four-field map variant; the listener path and the map path send the
            // same keys.
            dispatch(action, status, mode, info);
        }
    }

    static void dispatch(String action, String status, String mode, String info, String data) {
        Map<String, String> params = new HashMap<String, String>();

        if (null != action) {
            params.put("action", action);
        }
        if (null != status) {
            params.put("status", status);
        }
        if (null != mode) {
            params.put("mode", mode);
        }
        if (null != info) {
            params.put("info", info);
        }
        if (null != data) {
            params.put("data", data);
        }


        BL_Events.sendRuntimeEvent(event_name, params);
    }

    static void dispatch(String action, String status, String mode, String info, String data, lua_listener listener) {
        if (null != listener) {
            if (null != action) {
                listener.add_event_param("action", action);
            }
            if (null != status) {
                listener.add_event_param("status", status);
            }
            if (null != mode) {
                listener.add_event_param("mode", mode);
            }
            if (null != info) {
                listener.add_event_param("info", info);
            }
            if (null != data) {
                listener.add_event_param("data", data);
            }

            listener.dispatch();
        } else {
            // The String type of data selects the five-string map variant here, not the Hashtable
            // one below.
            dispatch(action, status, mode, info, data);
        }
    }

    static void dispatch(String action, String status, String mode, String info, Hashtable<Object, Object> data) {
        // Hashtable rejects null values with an exception, so on this path the null checks below
        // prevent a failure and do not just omit keys.
        Hashtable<Object, Object> params = new Hashtable<Object, Object>();
        // Unlike the string overloads, the event name travels inside the table, because
        // lua_utils.sendRuntimeEvent receives only the table.
        params.put("name", event_name);

        if (null != action) {
            params.put("action", action);
        }
        if (null != status) {
            params.put("status", status);
        }
        if (null != mode) {
            params.put("mode", mode);
        }
        if (null != info) {
            params.put("info", info);
        }
        if (null != data) {
            // The caller's table is stored as one nested value under "data", not merged into
            // params.
            params.put("data", data);
        }

        lua_utils.sendRuntimeEvent(params);
    }

    static void dispatch(String action, String status, String mode, String info, Hashtable<Object, Object> data, lua_listener listener) {
        if (null != listener) {
            // The name is added to the listener as well, mirroring the table variant so both paths
            // carry the same keys.
            listener.add_event_param("name", event_name);

            if (null != action) {
                listener.add_event_param("action", action);
            }
            if (null != status) {
                listener.add_event_param("status", status);
            }
            if (null != mode) {
                listener.add_event_param("mode", mode);
            }
            if (null != info) {
                listener.add_event_param("info", info);
            }
            if (null != data) {
                listener.add_event_param("data", data);
            }

            listener.dispatch();
        } else {
            // Because data is a Hashtable, overload resolution picks the table variant above
            // rather than the five-string one.
            dispatch(action, status, mode, info, data);
        }
    }

    /**
     * Each line is prefixed with TAG, e.g. "plugin.gpgs.event 1.01: text"; nothing is printed
     * unless debug_mode is true.
     */
    private void print_debug(String output_text) {
        if (debug_mode) {
            System.out.println (TAG + ": " + output_text);
        }
    }
}
