/*
 * Checks the MIDI driver plug-in end to end. Lua code requires it and gives init a listener that
 * stores each event.result JSON string in the global events table, and the tests read those
 * strings back by index. Output is checked by reading the 4-byte USB MIDI packets that PlayNote
 * and StopNote write to the keyboard. Input is checked through packets the keyboard sends, which
 * must come back as events under their keys.
 */
package calberix.mididriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.CoronaHost;
import host.UsbMidiKeyboard;

/**
 * Each job of calberix.mididriver, through Lua run as an app's own in the stand-in runtime.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiDriverTest {
    private CoronaHost host;
    /**
     * Built once per test, since JUnit makes a new instance for each; its constructor forgets any
     * connection recorded for this device name by an earlier test.
     */
    private final UsbMidiKeyboard keyboard = new UsbMidiKeyboard("/dev/bus/usb/001/002");

    @Before
    public void setUp() {
        host = new CoronaHost();
    }

    @After
    public void tearDown() {
        // A test that already took the activity through destroy is not destroyed again.
        if (!host.activity.isDestroyed()) {
            host.controller.destroy();
        }
    }

    /** Requires the plug-in, gives init a listener that keeps each event's result, and starts. */
    private void start() {
        // The events table grows in arrival order, so event n is events[n], counting from 1, as
        // data and awaitKeys expect.
        host.lua("midi = require 'calberix.mididriver'\n"
                + "events = {}\n"
                + "midi.init(function(event) events[#events + 1] = event.result end)\n"
                + "midi.Start()");
    }

    private int eventCount() {
        return Integer.parseInt(host.lua("return #events"));
    }

    /** Waits for the events after the first skipped ones and gives their keys. */
    private List<String> awaitKeys(int skipped, int count) throws Exception {
        // Waits for at least skipped + count events, then reads every event after the skipped
        // ones, including any beyond count, so an extra event makes the caller's list comparison
        // fail; awaitKeys(3, 2) waits for 5 events and returns the keys of events 4 and 5.
        CoronaHost.await(() -> eventCount() >= skipped + count);
        List<String> keys = new ArrayList<String>();
        for (int i = skipped + 1; i <= eventCount(); i++) {
            keys.add(new JSONObject(host.lua("return events[" + i + "]")).getString("key"));
        }
        return keys;
    }

    /** The fields of event n. */
    private JSONObject data(int n) throws Exception {
        // Each result is a JSON object whose data field is itself JSON text, hence the second
        // parse.
        return new JSONObject(new JSONObject(host.lua("return events[" + n + "]")).getString("data"));
    }

    @Test
    public void requireGivesEveryFunction() {
        assertEquals("function function function function function function function", host.lua(
                "local m = require 'calberix.mididriver'\n"
                + "return table.concat({type(m.init), type(m.Start), type(m.Stop), type(m.PlayNote),"
                + " type(m.StopNote), type(m.isStart), type(m.isStop)}, ' ')"));
    }

    @Test
    public void startReportsEachAttachedDevice() throws Exception {
        // Attached without a broadcast, so Start can find the keyboard only among the devices
        // already present.
        keyboard.plugIn(false);
        start();
        // One attached device gives three events in this order: the device, its MIDI input, its
        // MIDI output.
        assertEquals(List.of("onDeviceAttached", "onMidiInputDeviceAttached", "onMidiOutputDeviceAttached"),
                awaitKeys(0, 3));
        assertEquals("/dev/bus/usb/001/002", data(1).getString("DeviceName"));
        // The ids come back in decimal: 0x0499 is 1177 and 0x1054 is 4180.
        assertEquals("1177", data(1).getString("VendorId"));
        assertEquals("4180", data(1).getString("ProductId"));
        assertEquals("Digital Keyboard", data(2).getString("ProductName"));
        assertEquals("Maker", data(3).getString("ManufacturerName"));
        assertEquals("/dev/bus/usb/001/002", data(3).getString("DeviceAddress"));
        assertEquals("true false", host.lua("return midi.isStart() .. ' ' .. midi.isStop()"));
    }

    @Test
    public void aTableListenerGetsEventsThroughItsMethod() {
        keyboard.plugIn(false);
        // A table listener is called through its method named ifunsoftmididriver with the table as
        // self, so last records the event's name and result.
        host.lua("midi = require 'calberix.mididriver'\n"
                + "listener = {}\n"
                + "function listener:ifunsoftmididriver(event) self.last = event.name .. ' ' .. event.result end\n"
                + "midi.init(listener)\n"
                + "midi.Start()");
        CoronaHost.await(() -> host.lua("return listener.last") != null);
        assertTrue(host.lua("return listener.last").startsWith("ifunsoftmididriver {"));
    }

    @Test
    public void playNoteAndStopNoteSendToTheOutputDevice() throws Exception {
        keyboard.plugIn(false);
        start();
        // The note '60.9' goes out as 0x3c, 60, so the fraction is dropped; 09 is cable 0 in the
        // high nibble with note-on code 9, 91 is 0x90 with channel 1, and 64 is velocity 100.
        assertEquals("1", host.lua("return midi.PlayNote{cable = 0, channel = 1, note = '60.9', velocity = 100}"));
        assertEquals("09 91 3c 64", keyboard.receive());
        // Cable 1 with note-off code 8 gives 0x18, channel 2 gives 0x82 and note 64 is 0x40; a
        // return of 1 goes with a packet sent.
        assertEquals("1", host.lua("return midi.StopNote{cable = 1, channel = 2, note = 64, velocity = 0}"));
        assertEquals("18 82 40 00", keyboard.receive());
    }

    @Test
    public void aMissingOrNonNumericFieldGivesAnError() {
        keyboard.plugIn(false);
        start();
        // Bad input does not raise a Lua error: the call returns a table whose error field names
        // the Java exception, here for the absent note.
        assertTrue(host.lua("return midi.PlayNote{cable = 0, channel = 1, velocity = 100}.error")
                .contains("NullPointerException"));
        assertTrue(host.lua("return midi.StopNote{cable = 0, channel = 1, note = 'C', velocity = 0}.error")
                .contains("NumberFormatException"));
    }

    @Test
    public void withoutAnOutputDeviceNotesGiveZero() {
        // With no keyboard there is no output device, so both calls return 0.
        start();
        assertEquals("0", host.lua("return midi.PlayNote{cable = 0, channel = 0, note = 60, velocity = 100}"));
        assertEquals("0", host.lua("return midi.StopNote{cable = 0, channel = 0, note = 60, velocity = 0}"));
    }

    @Test
    public void stopClosesTheDriver() throws Exception {
        keyboard.plugIn(false);
        start();
        awaitKeys(0, 3);
        host.lua("midi.Stop()");
        assertEquals("false true", host.lua("return midi.isStart() .. ' ' .. midi.isStop()"));
        assertEquals("0", host.lua("return midi.PlayNote{cable = 0, channel = 0, note = 60, velocity = 100}"));
        // A new keyboard is attached with a broadcast after Stop; the count staying at 3 shows
        // that the driver no longer follows attachments.
        new UsbMidiKeyboard("/dev/bus/usb/001/003").plugIn(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, eventCount());
    }

    @Test
    public void inputMessagesReachTheListenerUnderTheirKeys() throws Exception {
        keyboard.plugIn(false);
        start();
        awaitKeys(0, 3);
        // Each packet starts with the cable in the high nibble and the code index number in the
        // low one, so 0x1b is cable 1, code b; the two system exclusive packets make one event, so
        // these 23 packets give 22 keys.
        keyboard.send(0x09, 0x93, 60, 100,   // note on
                0x08, 0x83, 60, 0,            // note off
                0x0a, 0xa0, 60, 33,           // poly aftertouch
                0x1b, 0xb1, 7, 99,            // control change, cable 1
                0x0c, 0xc0, 5, 0,             // program change
                0x0d, 0xd0, 44, 0,            // channel aftertouch
                0x0e, 0xe0, 0x01, 0x40,       // pitch wheel
                0x04, 0xf0, 0x7e, 0x01,       // system exclusive begins
                0x06, 0x02, 0xf7, 0,          // and ends with two bytes
                0x02, 0xf1, 0x23, 0,          // time code quarter frame
                0x03, 0xf2, 0x10, 0x02,       // song position pointer
                0x02, 0xf3, 9, 0,             // song select
                0x05, 0xf6, 0, 0,             // tune request
                0x0f, 0xf8, 0, 0,             // timing clock
                0x0f, 0xfa, 0, 0,             // start
                0x0f, 0xfb, 0, 0,             // continue
                0x0f, 0xfc, 0, 0,             // stop
                0x0f, 0xfe, 0, 0,             // active sensing
                0x0f, 0xff, 0, 0,             // reset
                0x0f, 0x42, 0, 0,             // single byte
                0x00, 1, 2, 3,                // miscellaneous function codes
                0x01, 4, 5, 6,                // cable events
                0x03, 0xf4, 1, 2);            // other system common
        assertEquals(List.of("onMidiNoteOn", "onMidiNoteOff", "onMidiPolyphonicAftertouch", "onMidiControlChange",
                "onMidiProgramChange", "onMidiChannelAftertouch", "onMidiPitchWheel", "onMidiSystemExclusive",
                "onMidiTimeCodeQuarterFrame", "onMidiSongPositionPointer", "onMidiSongSelect", "onMidiTuneRequest",
                "onMidiTimingClock", "onMidiStart", "onMidiContinue", "onMidiStop", "onMidiActiveSensing",
                "onMidiReset", "onMidiSingleByte", "onMidiMiscellaneousFunctionCodes", "onMidiCableEvents",
                "onMidiSystemCommonMessage"), awaitKeys(3, 22));
        // Events 1 to 3 are the attach events, so input starts at 4: note on is 4, control change
        // 7, pitch wheel 10, single byte 22, cable events 24.
        JSONObject noteOn = data(4);
        // Cable 0 comes from 0x09 and channel 3 from 0x93, and the device's product name is added
        // to the event.
        assertEquals("0 3 60 100 Digital Keyboard", noteOn.getString("cable") + " " + noteOn.getString("channel")
                + " " + noteOn.getString("note") + " " + noteOn.getString("velocity") + " "
                + noteOn.getString("ProductName"));
        assertEquals("33", data(6).getString("pressure"));
        JSONObject control = data(7);
        assertEquals("1 1 7 99", control.getString("cable") + " " + control.getString("channel") + " "
                + control.getString("function") + " " + control.getString("value"));
        assertEquals("5", data(8).getString("program"));
        assertEquals("44", data(9).getString("pressure"));
        // The pitch wheel joins its data bytes as MSB << 7 | LSB: 0x40 << 7 | 1 = 8193.
        assertEquals(String.valueOf(0x40 << 7 | 1), data(10).getString("amount"));
        assertEquals("35", data(12).getString("timing"));
        // The song position is built the same way: 2 << 7 | 0x10 = 272.
        assertEquals(String.valueOf(2 << 7 | 0x10), data(13).getString("position"));
        assertEquals("9", data(14).getString("song"));
        assertEquals(String.valueOf(0x42), data(22).getString("byte1"));
        assertEquals("1 2 3", data(23).getString("byte1") + " " + data(23).getString("byte2") + " "
                + data(23).getString("byte3"));
        assertEquals("4", data(24).getString("byte1"));
    }

    @Test
    public void devicesPluggedWhileStartedAreFollowed() throws Exception {
        start();
        // Plugged in after Start with the system broadcast, so these attach events come from the
        // driver's receiver.
        keyboard.plugIn(true);
        assertEquals(List.of("onDeviceAttached", "onMidiInputDeviceAttached", "onMidiOutputDeviceAttached"),
                awaitKeys(0, 3));
        keyboard.pullOut();
        // Detaching reports the input and the output before the device itself.
        assertEquals(List.of("onMidiInputDeviceDetached", "onMidiOutputDeviceDetached", "onDeviceDetached"),
                awaitKeys(3, 3));
        assertEquals("/dev/bus/usb/001/002", data(6).getString("DeviceName"));
        // With the output device gone, PlayNote sends nothing and returns 0.
        assertEquals("0", host.lua("return midi.PlayNote{cable = 0, channel = 0, note = 60, velocity = 100}"));
    }

    @Test
    public void notesAreDroppedWhileSuspendedAndExitClosesTheDriverAndReleasesTheListener() throws Exception {
        keyboard.plugIn(false);
        start();
        awaitKeys(0, 3);
        host.controller.pause();
        // While paused, the note on and the note off are dropped but the control change still
        // arrives.
        keyboard.send(0x09, 0x90, 60, 100, 0x08, 0x80, 60, 0, 0x0b, 0xb0, 1, 2);
        assertEquals(List.of("onMidiControlChange"), awaitKeys(3, 1));
        host.controller.resume();
        keyboard.send(0x09, 0x90, 62, 100);
        // After resume the note on arrives as event 5; the notes sent while paused never show up
        // later.
        assertEquals(List.of("onMidiControlChange", "onMidiNoteOn"), awaitKeys(3, 2));

        // Takes the activity through pause, stop and destroy, in that order, before checking what
        // the driver left behind.
        host.controller.pause().stop().destroy();
        assertEquals("the driver is closed: only the manifest's receiver is left", 1, shadowOf(
                RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)).size());
        // Reads registry slot 1, where the check expects the listener's reference, and requires it
        // to be nil.
        host.L.rawGet(LuaState.REGISTRYINDEX, 1);
        assertEquals("the listener is released", LuaType.NIL, host.L.type(-1));
    }

    @Test
    public void theReceiverStartsTheAppOnAttachUnlessItRuns() {
        Application app = RuntimeEnvironment.getApplication();
        // Empties the queue of started activities, so only starts caused by the broadcasts below
        // are seen.
        shadowOf(app).clearNextStartedActivities();
        keyboard.plugIn(true);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, CoronaActivity.class), started.getComponent());
        // The receiver starts the activity from outside any activity, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An attach broadcast without EXTRA_DEVICE and the detach broadcast must both start
        // nothing; the one assertion below covers both.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        keyboard.pullOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, CoronaActivity.class);
        // A running task whose base activity is CoronaActivity counts as the app running, so the
        // next attach starts nothing.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        keyboard.plugIn(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theServiceIsDeclaredAndRefusesBinding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Throws NameNotFoundException, failing the test, when the manifest does not declare the
        // service.
        app.getPackageManager().getServiceInfo(new ComponentName(app, mUsbService.class), 0);
        mUsbService service = Robolectric.buildService(mUsbService.class).create().startCommand(0, 1).get();
        try {
            service.onBind(new Intent());
            // Reached only if onBind returns; an AssertionError is not an
            // UnsupportedOperationException, so the catch below lets it through.
            throw new AssertionError("bound");
        } catch (UnsupportedOperationException expected) {
        }
        Robolectric.buildService(mUsbService.class).create().destroy();
    }
}
