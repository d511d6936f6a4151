/*
 * Stand-in for the Corona engine's com.ansca.corona.CoronaLua: listeners, their references in the
 * Lua registry, and events. A listener is a function, or a table with a method named after the
 * event, which is called as listener:name(event).
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public final class CoronaLua {
    public static final int REFNIL = -1;

    private CoronaLua() {
    }

    public static boolean isListener(LuaState L, int index, String eventName) {
        if (L.type(index) == LuaType.FUNCTION) {
            return true;
        }
        if (L.type(index) != LuaType.TABLE) {
            return false;
        }
        L.getField(index, eventName);
        boolean isMethod = L.type(-1) == LuaType.FUNCTION;
        L.pop(1);
        return isMethod;
    }

    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    public static void deleteRef(LuaState L, int ref) {
        L.unref(LuaState.REGISTRYINDEX, ref);
    }

    /** Pushes an event table whose name field is eventName. */
    public static void newEvent(LuaState L, String eventName) {
        L.newTable();
        L.pushString(eventName);
        L.setField(-2, "name");
    }

    /** Pops the event on top and calls the listener that ref names with it. */
    public static void dispatchEvent(LuaState L, int ref, int nresults) {
        L.rawGet(LuaState.REGISTRYINDEX, ref);
        LuaType listenerType = L.type(-1);
        if (listenerType == LuaType.FUNCTION) {
            L.insert(-2);
            L.call(1, nresults);
        } else if (listenerType == LuaType.TABLE) {
            L.getField(-2, "name");
            L.getField(-2, L.toString(-1));
            L.remove(-2);
            L.insert(-3);
            L.insert(-2);
            L.call(2, nresults);
        } else {
            L.pop(2);
        }
    }
}
