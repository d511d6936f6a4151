/*
 * Stand-in for JNLua's com.naef.jnlua.JavaFunction: a Java function that Lua can call.
 */
package com.naef.jnlua;

public interface JavaFunction {
    /**
     * Called with the arguments at indices 1..getTop(); returns how many values it left on top.
     */
    int invoke(LuaState luaState);
}
