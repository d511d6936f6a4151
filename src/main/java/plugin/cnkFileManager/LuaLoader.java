/*
 * Builds the plug-in's module for Lua; both function objects are made fresh on each require and
 * registered under the names they report.
 */
package plugin.cnkFileManager;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Corona plugin entry point. When Lua requires the plugin, invoke() registers getExternalPath and
 * shareFile in the module table under the name at index 1 and returns that table.
 */
public class LuaLoader implements JavaFunction {

    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]
                {
                        new getExternalPath(),
                        new shareFile()
                };

        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // One result: the module table that register leaves on top of the stack, which require
        // hands back to Lua.
        return 1;
    }
}
