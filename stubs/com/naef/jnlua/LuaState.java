/*
 * Stand-in for JNLua's com.naef.jnlua.LuaState, with the members that the plug-ins and the Corona
 * stand-in call. The work is handed to LuaJ, a real Lua interpreter, under a JNLua-style stack:
 * each Java function called from Lua sees a frame of its own, where index 1 is its first argument
 * and negative indices count down from the top, and it returns the values that it leaves on top.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
    public static final int REGISTRYINDEX = -10000;

    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private final List<LuaValue> stack = new ArrayList<LuaValue>();
    /** Where the running Java function's frame starts on the stack. */
    private int base;
    /**
     * Lua's luaL_ref hands out freed numbers again, but here nextRef only grows, so a reference
     * released by unref is never reused.
     */
    private int nextRef = 1;

    // -- Stack

    public int getTop() {
        return stack.size() - base;
    }

    public void pop(int count) {
        truncate(stack.size() - count);
    }

    public void pushValue(int index) {
        stack.add(get(index));
    }

    /** Moves the top value to the given index, shifting the values above it up. */
    public void insert(int index) {
        int position = absolute(index);
        stack.add(position, stack.remove(stack.size() - 1));
    }

    public void remove(int index) {
        stack.remove(absolute(index));
    }

    public void pushString(String s) {
        stack.add(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushJavaFunction(final JavaFunction function) {
        stack.add(new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int savedBase = base;
                base = stack.size();
                try {
                    for (int i = 1; i <= args.narg(); i++) {
                        stack.add(args.arg(i));
                    }
                    int results = function.invoke(LuaState.this);
                    List<LuaValue> top = stack.subList(stack.size() - results, stack.size());
                    return LuaValue.varargsOf(top.toArray(new LuaValue[0]));
                } finally {
                    truncate(base);
                    base = savedBase;
                }
            }
        });
    }

    // -- Type checks and conversions

    public LuaType type(int index) {
        return LuaType.values()[get(index).type()];
    }

    public boolean isTable(int index) {
        return get(index).istable();
    }

    /** The string or number at index as text, else null. */
    public String toString(int index) {
        LuaValue value = get(index);
        return value.isstring() ? value.tojstring() : null;
    }

    public int length(int index) {
        return get(index).rawlen();
    }

    public void checkType(int index, LuaType type) {
        if (type(index) != type) {
            throw typeError(index, type);
        }
    }

    public String checkString(int index, String defaultValue) {
        LuaValue value = get(index);
        if (value.isnil()) {
            return defaultValue;
        }
        if (!value.isstring()) {
            throw typeError(index, LuaType.STRING);
        }
        return value.tojstring();
    }

    public boolean checkBoolean(int index, boolean defaultValue) {
        LuaValue value = get(index);
        if (value.isnil()) {
            return defaultValue;
        }
        if (!value.isboolean()) {
            throw typeError(index, LuaType.BOOLEAN);
        }
        return value.toboolean();
    }

    // -- Tables

    public void newTable() {
        stack.add(new LuaTable());
    }

    public void newTable(int arrayCount, int recordCount) {
        stack.add(new LuaTable(arrayCount, recordCount));
    }

    public void getField(int index, String key) {
        stack.add(get(index).get(key));
    }

    /** Sets table[key] at index to the top value, which is popped. */
    public void setField(int index, String key) {
        LuaValue table = get(index);
        table.set(key, stack.remove(stack.size() - 1));
    }

    public void rawGet(int index, int key) {
        stack.add(get(index).rawget(key));
    }

    public void getGlobal(String name) {
        stack.add(globals.get(name));
    }

    /** Pops the top value into the table at index under a new integer key, which it returns. */
    public int ref(int index) {
        LuaValue value = stack.remove(stack.size() - 1);
        if (value.isnil()) {
            return -1;
        }
        get(index).rawset(nextRef, value);
        return nextRef++;
    }

    public void unref(int index, int reference) {
        if (reference > 0) {
            get(index).rawset(reference, LuaValue.NIL);
        }
    }

    /**
     * Makes a module table of the functions under their names, stores it as the module's
     * package.loaded entry and leaves it on the stack.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        newTable(0, functions.length);
        for (NamedJavaFunction function : functions) {
            pushJavaFunction(function);
            setField(-2, function.getName());
        }
        globals.get("package").get("loaded").set(moduleName, get(-1));
    }

    // -- Running code

    /** Compiles the chunk and pushes it as a function; a syntax error is raised as a LuaError. */
    public void load(String chunk, String chunkName) {
        // JNLua throws its LuaSyntaxException for a chunk that does not compile, not LuaJ's
        // LuaError.
        stack.add(globals.load(chunk, chunkName));
    }

    /**
     * Calls the function below the nargs arguments on top, popping both, and pushes nresults
     * results; a Lua error is raised as a LuaError.
     */
    public void call(int nargs, int nresults) {
        int function = stack.size() - nargs - 1;
        LuaValue[] args = stack.subList(function + 1, stack.size()).toArray(new LuaValue[0]);
        LuaValue callee = stack.get(function);
        truncate(function);
        Varargs results = callee.invoke(LuaValue.varargsOf(args));
        // A negative nresults pushes nothing here, where JNLua's MULTRET (-1) pushes every result.
        for (int i = 1; i <= nresults; i++) {
            stack.add(results.arg(i));
        }
    }

    // -- Internals

    private int absolute(int index) {
        return index > 0 ? base + index - 1 : stack.size() + index;
    }

    private LuaValue get(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int position = absolute(index);
        return position >= base && position < stack.size() ? stack.get(position) : LuaValue.NIL;
    }

    private void truncate(int size) {
        stack.subList(size, stack.size()).clear();
    }

    /**
     * Failed checks throw LuaJ's LuaError here, where JNLua throws its own LuaRuntimeException.
     */
    private RuntimeException typeError(int index, LuaType expected) {
        return new org.luaj.vm2.LuaError("bad argument #" + index + " (" + expected.name().toLowerCase()
                + " expected, got " + get(index).typename() + ")");
    }
}
