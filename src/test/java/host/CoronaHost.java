/*
 * Builds one Corona activity and its Lua state for a test, and gives two helpers: lua runs a chunk
 * and hands back its first result as text, and await idles the main looper until a condition
 * holds. Storage is mounted before the activity is built, and the constructor idles the looper so
 * the task that captures the Lua state has run before any test calls lua.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests: mounted storage with one removable volume, the stand-in
 * CoronaActivity, and Lua code run in its runtime as an app's own.
 */
public class CoronaHost {
    public final ActivityController<CoronaActivity> controller;
    public final CoronaActivity activity;
    public LuaState L;

    public CoronaHost() {
        mountStorage();
        controller = Robolectric.buildActivity(CoronaActivity.class).setup();
        activity = controller.get();
        // The dispatcher queues a task for the runtime; the idle below lets it run and store the
        // Lua state in L.
        activity.getRuntimeTaskDispatcher().send(runtime -> L = runtime.getLuaState());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The primary storage, a removable volume and the public folders, all mounted. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Kept for RemovableVolumeContext, which builds the app's second files folder on it.
        RemovableVolumeContext.removableVolume = ShadowEnvironment.addExternalDir("sdcard1");
        for (File volume : new File[] {Environment.getExternalStoragePublicDirectory(""),
                RemovableVolumeContext.removableVolume}) {
            ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        }
    }

    /** Runs the Lua code and gives its first result as text. */
    public String lua(String code) {
        // A chunk name starting with = is shown as it stands in Lua error messages.
        L.load(code, "=test");
        // Exactly one result is kept, nil when the code returns nothing, and toString of nil gives
        // null.
        L.call(0, 1);
        String result = L.toString(-1);
        L.pop(1);
        return result;
    }

    /** Lets the main looper run until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // Five seconds at most, with the condition checked after each idle and a 10 ms pause
        // between tries.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
