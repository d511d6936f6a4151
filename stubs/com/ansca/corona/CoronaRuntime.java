/*
 * Stand-in for the Corona engine's com.ansca.corona.CoronaRuntime: owns the Lua state, in which
 * require "NAME" creates the Java class NAME.LuaLoader and calls its invoke with NAME, and
 * system.pathForFile(name, baseDir) gives a path under system.DocumentsDirectory or
 * system.TemporaryDirectory.
 */
package com.ansca.corona;

import android.content.Context;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    /**
     * system here holds only DocumentsDirectory and TemporaryDirectory, so pathForFile called
     * without a baseDir raises a Lua error from concatenating nil, where Corona falls back to
     * system.ResourceDirectory.
     */
    private static final String BOOT =
            "local loaderSearcher, documents, temporary = ...\n"
            + "table.insert(package.searchers, 2, loaderSearcher)\n"
            + "system = { DocumentsDirectory = documents, TemporaryDirectory = temporary }\n"
            + "function system.pathForFile(name, baseDir) return baseDir .. '/' .. name end\n";

    private final LuaState luaState = new LuaState();

    CoronaRuntime(Context context) {
        luaState.load(BOOT, "=corona");
        luaState.pushJavaFunction(new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                String name = L.toString(1);
                try {
                    L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
                } catch (ClassNotFoundException e) {
                    L.pushString("\n\tno class '" + name + ".LuaLoader'");
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                return 1;
            }
        });
        luaState.pushString(context.getFilesDir().getPath());
        luaState.pushString(context.getCacheDir().getPath());
        luaState.call(3, 0);
    }

    public LuaState getLuaState() {
        return luaState;
    }
}
