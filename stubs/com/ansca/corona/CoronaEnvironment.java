/*
 * Stand-in for the Corona engine's com.ansca.corona.CoronaEnvironment: the running CoronaActivity and
 * the listeners of the runtime's life cycle.
 */
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoronaEnvironment {
    private static CoronaActivity coronaActivity;
    static final List<CoronaRuntimeListener> runtimeListeners = new CopyOnWriteArrayList<CoronaRuntimeListener>();

    private CoronaEnvironment() {
    }

    public static CoronaActivity getCoronaActivity() {
        return coronaActivity;
    }

    static void setCoronaActivity(CoronaActivity activity) {
        coronaActivity = activity;
    }

    public static Context getApplicationContext() {
        return coronaActivity.getApplicationContext();
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        runtimeListeners.add(listener);
    }
}
