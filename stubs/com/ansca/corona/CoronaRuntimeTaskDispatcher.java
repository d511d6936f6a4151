/*
 * Stand-in for the Corona engine's com.ansca.corona.CoronaRuntimeTaskDispatcher: sends tasks from any
 * thread to the runtime's thread, which here is the main looper.
 */
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;

    /** The dispatcher of the running activity's runtime, the one runtime that owns a Lua state here. */
    public CoronaRuntimeTaskDispatcher(LuaState luaState) {
        this(CoronaEnvironment.getCoronaActivity().runtime);
    }

    CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    public void send(final CoronaRuntimeTask task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.executeUsing(runtime);
            }
        });
    }
}
