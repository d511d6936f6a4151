/*
 * Stand-in for the Corona engine's com.ansca.corona.CoronaActivity, plain: it creates the runtime and
 * its Lua state, becomes CoronaEnvironment's activity, fires onLoaded, runs the app's main.lua (the
 * file that the starting intent's data names, where it names one), fires onStarted, and turns
 * pause, resume and destroy into onSuspended, onResumed and onExiting. It routes activity and
 * permission results to the handler registered under their request code.
 */
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.LuaState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class CoronaActivity extends Activity {
    public interface OnActivityResultHandler {
        void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
    }

    public interface OnRequestPermissionsResultHandler {
        void onHandleRequestPermissionsResult(
                CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
    }

    CoronaRuntime runtime;
    private boolean suspended;
    private int nextRequestCode = 1;
    private final Map<Integer, Object> resultHandlers = new HashMap<Integer, Object>();
    private final Map<OnRequestPermissionsResultHandler, PermissionsSettings> permissionsSettings =
            new HashMap<OnRequestPermissionsResultHandler, PermissionsSettings>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = new CoronaRuntime(this);
        CoronaEnvironment.setCoronaActivity(this);
        fire(listener -> listener.onLoaded(runtime));
        if (getIntent().getData() != null) {
            try {
                String path = getIntent().getData().getPath();
                LuaState L = runtime.getLuaState();
                L.load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), "@" + path);
                L.call(0, 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        fire(listener -> listener.onStarted(runtime));
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspended = true;
        fire(listener -> listener.onSuspended(runtime));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (suspended) {
            suspended = false;
            fire(listener -> listener.onResumed(runtime));
        }
    }

    /** The runtime ends here, and with it the listeners that its plug-ins added. */
    @Override
    protected void onDestroy() {
        fire(listener -> listener.onExiting(runtime));
        CoronaEnvironment.runtimeListeners.clear();
        super.onDestroy();
    }

    private static void fire(Consumer<CoronaRuntimeListener> event) {
        CoronaEnvironment.runtimeListeners.forEach(event);
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return new CoronaRuntimeTaskDispatcher(runtime);
    }

    /** Returns the request code under which the handler gets the result. */
    public int registerActivityResultHandler(OnActivityResultHandler handler) {
        resultHandlers.put(nextRequestCode, handler);
        return nextRequestCode++;
    }

    public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
        resultHandlers.values().remove(handler);
    }

    public int registerRequestPermissionsResultHandler(
            OnRequestPermissionsResultHandler handler, PermissionsSettings settings) {
        permissionsSettings.put(handler, settings);
        resultHandlers.put(nextRequestCode, handler);
        return nextRequestCode++;
    }

    /** Returns the settings that the handler was registered with. */
    public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
        resultHandlers.values().remove(handler);
        return permissionsSettings.remove(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Object handler = resultHandlers.get(requestCode);
        if (handler instanceof OnActivityResultHandler) {
            ((OnActivityResultHandler) handler).onHandleActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Object handler = resultHandlers.get(requestCode);
        if (handler instanceof OnRequestPermissionsResultHandler) {
            ((OnRequestPermissionsResultHandler) handler).onHandleRequestPermissionsResult(
                    this, requestCode, permissions, grantResults);
        }
    }
}
