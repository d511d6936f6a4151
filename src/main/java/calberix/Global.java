/*
 * Gives the plug-ins two small bridges: a string map turned into a JSONObject, and one field of a
 * Lua table read as text while the stack is left as it was.
 */
package calberix;

import com.naef.jnlua.LuaState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Helpers shared by the plug-ins.
 */
public class Global {

    /**
     * The JSON object of a string map.
     */
    public static JSONObject jsonEncode(Map<String, String> map) throws JSONException {
        return new JSONObject(map);
    }

    /**
     * The text of field key of the table at index, or null when it is absent. The stack is left
     * as it was.
     */
    public static String getLuaTableEntryValueFrom(LuaState L, int index, String key) {
        L.getField(index, key);
        String value = L.toString(-1);
        // Pops the value that getField pushed, so the caller's stack depth is the same on return.
        L.pop(1);
        return value;
    }
}
