/*
 * Stand-in for the Corona engine's com.ansca.corona.CoronaRuntimeTask: work to run on the runtime's
 * thread, where the Lua state may be used.
 */
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
