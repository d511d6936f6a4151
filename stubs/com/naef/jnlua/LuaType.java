/*
 * Stand-in for JNLua's com.naef.jnlua.LuaType: the Lua value types, in Lua's own order.
 */
package com.naef.jnlua;

public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
