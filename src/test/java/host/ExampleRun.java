/*
 * Drives one whole session. The keyboard's attach broadcast makes the app's receiver start
 * CoronaActivity; that intent is given the script path and used to build the activity. A polling
 * loop then plays every outside party in turn: it feeds the MIDI input file once the app has
 * opened the keyboard, prints the packets the app sends, grants permission requests and answers
 * activities started for a result. Any of these, or pending looper work, counts as activity, and
 * the loop ends after one second with none.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Starts a Corona app as its host would, under Robolectric: storage mounted with one removable volume,
 * a USB MIDI keyboard plugged in, and the CoronaActivity that the app's receiver starts running
 * example/main.lua, or the file that -Dmain.lua names. The keyboard prints what it receives and sends
 * the packets in the file that -Dmidi.in names (hex, four bytes a packet); permission requests are
 * granted; each activity that the app starts is printed and answered with RESULT_OK. The main looper
 * runs until events stop.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        CoronaHost.mountStorage();
        Application app = RuntimeEnvironment.getApplication();
        UsbMidiKeyboard keyboard = new UsbMidiKeyboard("/dev/bus/usb/001/002");
        keyboard.plugIn(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the receiver started, reused so the activity is built as the app would be
        // launched.
        Intent start = shadowOf(app).getNextStartedActivity();
        System.out.println("[host] the USB receiver started " + start.getComponent().getClassName());
        start.setData(Uri.fromFile(new File(System.getProperty("main.lua", "example/main.lua"))));
        ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class, start).setup();
        CoronaActivity activity = controller.get();

        String midiIn = System.getProperty("midi.in");
        // Without a midi.in property there is nothing to send, so sending counts as already done.
        boolean sent = midiIn == null;
        ShadowActivity.PermissionsRequest granted = null;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1000) {
            // Read before idling, so work that was waiting counts as activity even though idle
            // runs it.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (!sent && keyboard.opened()) {
                // Tokens go four to a packet, and a trailing group of fewer than four is dropped,
                // so 10 tokens send 2 packets.
                String[] hex = new String(Files.readAllBytes(Paths.get(midiIn))).trim().split("\\s+");
                for (int i = 0; i + 4 <= hex.length; i += 4) {
                    keyboard.send(Integer.parseInt(hex[i], 16), Integer.parseInt(hex[i + 1], 16),
                            Integer.parseInt(hex[i + 2], 16), Integer.parseInt(hex[i + 3], 16));
                }
                sent = busy = true;
            }
            while (keyboard.hasReceived()) {
                System.out.println("[keyboard] received " + keyboard.receive());
                busy = true;
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The last request stays visible after it is answered, so comparing it with granted
            // keeps one request from being answered twice.
            if (request != null && request != granted) {
                granted = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                System.out.println("[host] granted " + String.join(", ", request.requestedPermissions));
                // The permission was granted above, so a check made inside this callback already
                // sees it granted.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                busy = true;
            }
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // Negative request codes and the permission request's own activity are skipped; the
            // latter was answered above.
            if (started != null && started.requestCode >= 0
                    && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                System.out.println("[host] started " + describe(started.intent) + ", answered RESULT_OK");
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
            }
            // Any started activity, answered or not, resets the quiet time.
            busy |= started != null;
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        // Runs the app's closing steps in lifecycle order before the test ends.
        controller.pause().stop().destroy();
    }

    /**
     * Action, type and each extra as key=value, for the log.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("action=" + intent.getAction() + " type=" + intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }
}
