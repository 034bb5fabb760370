package com.cydenia.utils;

import java.util.Hashtable;
import java.util.Map;

/**
 * Sends Corona runtime events for the plugins: Runtime:dispatchEvent({name = name, ...params}) on
 * the Lua side, after the current Lua call returns. Null values are left out.
 */
public class BL_Events {

    public static void sendRuntimeEvent(String name, Map<String, String> params) {
        Hashtable<Object, Object> event = new Hashtable<Object, Object>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                event.put(entry.getKey(), entry.getValue());
            }
        }
        event.put("name", name);
        lua_utils.sendRuntimeEvent(event);
    }
}
