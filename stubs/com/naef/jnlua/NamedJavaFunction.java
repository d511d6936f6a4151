/*
 * Stand-in for JNLua's com.naef.jnlua.NamedJavaFunction: a Java function with the name that
 * LuaState.register gives it in a module.
 */
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
