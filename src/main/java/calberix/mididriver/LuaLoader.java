/*
 * Bridges a USB MIDI driver to a Corona Lua runtime as a plugin. Lua's require calls invoke, which
 * registers the plugin functions; init stores a listener, and Start opens the driver on the UI
 * thread. Each driver callback packs its arguments and the sender's names into a map of strings,
 * encodes it and posts it through dispatchEvent to the runtime, where it reaches the listener as
 * one event. PlayNote and StopNote send note on and note off to the first output device the driver
 * reports. Lifecycle callbacks toggle isSuspend, and exit closes the driver and releases the
 * listener.
 */
package calberix.mididriver;

import android.content.BroadcastReceiver;
import android.hardware.usb.UsbDevice;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import calberix.Global;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

import org.json.JSONException;

/**
 * A single instance is both the Lua entry point and the runtime listener; its fields carry state
 * between Lua calls, driver callbacks and the runtime lifecycle.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    private static final String LogTag = "LuaLoader";
    /**
     * Name given to every event built in dispatchEvent, and the name init checks before accepting
     * a listener, so a table listener needs a method with this name.
     */
    private static final String EVENT_NAME = "ifunsoftmididriver";
    /**
     * Scratch map reused for error events from Start and Stop; it is cleared each time, and reuse
     * is harmless because SendMsgToCorona encodes it to a string before the event is queued.
     */
    private final HashMap<String, String> Hmsg = new HashMap<String, String>();
    /**
     * Built once in the constructor and kept for the loader's life; Start opens and Stop closes
     * this same instance.
     */
    private UsbMidiDriver usbMidiDriver;
    /**
     * Set only after the driver has opened on the UI thread, and cleared by the next Stop; isStart
     * and isStop report it to Lua.
     */
    private Boolean isStart = false;
    /**
     * True while the Corona runtime is suspended; only the note on and note off callbacks read it.
     */
    private Boolean isSuspend = false;
    BroadcastReceiver mUsbReceiver;


    /**
     * Each wrapper ties one Lua function name to the matching method; names are case-sensitive, so
     * Lua calls init in lower case but Start, Stop, PlayNote and StopNote capitalised.
     */
    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState luaState) {
            return init(luaState);
        }
    }

    private class StartWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "Start";
        }

        @Override
        public int invoke(LuaState luaState) {
            return Start(luaState);
        }
    }

    private class StopWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "Stop";
        }

        @Override
        public int invoke(LuaState luaState) {
            return Stop(luaState);
        }
    }

    private class PlayNoteWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "PlayNote";
        }

        @Override
        public int invoke(LuaState luaState) {
            return PlayNote(luaState);
        }
    }

    private class StopNoteWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "StopNote";
        }

        @Override
        public int invoke(LuaState luaState) {
            return StopNote(luaState);
        }
    }

    private class isStartWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isStart";
        }

        @Override
        public int invoke(LuaState luaState) {
            return isStart(luaState);
        }
    }

    private class isStopWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isStop";
        }

        @Override
        public int invoke(LuaState luaState) {
            return isStop(luaState);
        }
    }

    /**
     * Registering first lets this instance hear suspend, resume and exit; the driver is built at
     * once, but it is opened only when Start runs.
     */
    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);
        createMidi();
    }

    /**
     * Subclasses the driver anonymously so that every callback turns its arguments into a map of
     * strings and forwards it, using the callback's own name as the event key.
     */
    private void createMidi() {
        Log.v("android", "createMidi");
        usbMidiDriver = new UsbMidiDriver(CoronaEnvironment.getCoronaActivity()) {
            @Override
            public void onDeviceAttached(@NonNull UsbDevice usbDevice) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("DeviceName", String.valueOf(usbDevice.getDeviceName()));
                map.put("DeviceId", String.valueOf(usbDevice.getDeviceId()));
                map.put("ProductId", String.valueOf(usbDevice.getProductId()));
                map.put("VendorId", String.valueOf(usbDevice.getVendorId()));
                SendMsgToCorona("onDeviceAttached", map);
            }

            @Override
            public void onMidiInputDeviceAttached(@NonNull MidiInputDevice midiInputDevice) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ProductName", String.valueOf(midiInputDevice.getProductName()));
                map.put("DeviceAddress", String.valueOf(midiInputDevice.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(midiInputDevice.getManufacturerName()));

                SendMsgToCorona("onMidiInputDeviceAttached", map);
            }

            @Override
            public void onMidiOutputDeviceAttached(@NonNull MidiOutputDevice midiOutputDevice) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ProductName", String.valueOf(midiOutputDevice.getProductName()));
                map.put("DeviceAddress", String.valueOf(midiOutputDevice.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(midiOutputDevice.getManufacturerName()));

                SendMsgToCorona("onMidiOutputDeviceAttached", map);
            }

            @Override
            public void onDeviceDetached(@NonNull UsbDevice usbDevice) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("DeviceName", String.valueOf(usbDevice.getDeviceName()));
                map.put("DeviceId", String.valueOf(usbDevice.getDeviceId()));
                map.put("ProductId", String.valueOf(usbDevice.getProductId()));
                map.put("VendorId", String.valueOf(usbDevice.getVendorId()));

                SendMsgToCorona("onDeviceDetached", map);
            }

            @Override
            public void onMidiInputDeviceDetached(@NonNull MidiInputDevice midiInputDevice) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ProductName", String.valueOf(midiInputDevice.getProductName()));
                map.put("DeviceAddress", String.valueOf(midiInputDevice.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(midiInputDevice.getManufacturerName()));

                SendMsgToCorona("onMidiInputDeviceDetached", map);
            }

            @Override
            public void onMidiOutputDeviceDetached(@NonNull MidiOutputDevice midiOutputDevice) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ProductName", String.valueOf(midiOutputDevice.getProductName()));
                map.put("DeviceAddress", String.valueOf(midiOutputDevice.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(midiOutputDevice.getManufacturerName()));

                SendMsgToCorona("onMidiOutputDeviceDetached", map);
            }

            @Override
            public void onMidiMiscellaneousFunctionCodes(@NonNull MidiInputDevice sender,
                                                         int cable,
                                                         int byte1,
                                                         int byte2,
                                                         int byte3) {
                // The three raw bytes are passed as decimal text without interpretation, so the
                // Lua side must decode them itself; cable events below do the same.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));
                map.put("byte1", String.valueOf(byte1));
                map.put("byte2", String.valueOf(byte2));
                map.put("byte3", String.valueOf(byte3));
                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiMiscellaneousFunctionCodes", map);
            }

            @Override
            public void onMidiCableEvents(@NonNull MidiInputDevice sender,
                                          int cable,
                                          int byte1,
                                          int byte2,
                                          int byte3) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));
                map.put("byte1", String.valueOf(byte1));
                map.put("byte2", String.valueOf(byte2));
                map.put("byte3", String.valueOf(byte3));
                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiCableEvents", map);
            }

            @Override
            public void onMidiSystemCommonMessage(@NonNull MidiInputDevice sender,
                                                  int cable,
                                                  byte[] parameter) {

                // Only the cable and sender fields are sent; the parameter bytes are not put in
                // the map.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));

                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiSystemCommonMessage", map);
            }

            @Override
            public void onMidiSystemExclusive(@NonNull MidiInputDevice sender,
                                              int cable,
                                              byte[] systemExclusive) {

                // As with the system common message, the exclusive payload array is not copied
                // into the event, so Lua learns only which cable and device sent it.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));

                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiSystemExclusive", map);
            }

            @Override
            public void onMidiNoteOff(@NonNull MidiInputDevice sender, int cable, int channel, int note, int velocity) {
                // Note off and note on are the only callbacks dropped while the runtime is
                // suspended; every other message is forwarded regardless.
                if (!isSuspend) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("cable", String.valueOf(cable));
                    map.put("channel", String.valueOf(channel));
                    map.put("note", String.valueOf(note));
                    map.put("velocity", String.valueOf(velocity));
                    // Unlike the other callbacks these puts skip String.valueOf, so a null device
                    // name stays a null value in the map instead of the text "null".
                    map.put("DeviceAddress", sender.getDeviceAddress());
                    map.put("ProductName", sender.getProductName());
                    map.put("ManufacturerName", sender.getManufacturerName());

                    SendMsgToCorona("onMidiNoteOff", map);
                }
            }

            // A key press of note 60 at velocity 100 on channel 0, cable 0, yields key
            // "onMidiNoteOn" with cable "0", channel "0", note "60", velocity "100" plus the three
            // device fields.
            @Override
            public void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity) {
                Log.v("android", "onMidiNoteOn onMidiNoteOn onMidiNoteOn onMidiNoteOn");
                if (!isSuspend) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("cable", String.valueOf(cable));
                    map.put("channel", String.valueOf(channel));
                    map.put("note", String.valueOf(note));
                    map.put("velocity", String.valueOf(velocity));
                    map.put("DeviceAddress", sender.getDeviceAddress());
                    map.put("ProductName", sender.getProductName());
                    map.put("ManufacturerName", sender.getManufacturerName());

                    SendMsgToCorona("onMidiNoteOn", map);
                }
            }

            @Override
            public void onMidiPolyphonicAftertouch(@NonNull MidiInputDevice sender, int cable, int channel, int note, int pressure) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));
                map.put("channel", String.valueOf(channel));
                map.put("note", String.valueOf(note));
                map.put("pressure", String.valueOf(pressure));
                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiPolyphonicAftertouch", map);
            }

            // function carries the controller number and value its setting, both forwarded as
            // decimal text.
            @Override
            public void onMidiControlChange(@NonNull MidiInputDevice sender, int cable, int channel, int function, int value) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));
                map.put("channel", String.valueOf(channel));
                map.put("function", String.valueOf(function));
                map.put("value", String.valueOf(value));
                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiControlChange", map);
            }

            @Override
            public void onMidiProgramChange(@NonNull MidiInputDevice sender, int cable, int channel, int program) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));
                map.put("channel", String.valueOf(channel));
                map.put("program", String.valueOf(program));

                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiProgramChange", map);
            }

            @Override
            public void onMidiChannelAftertouch(@NonNull MidiInputDevice sender, int cable, int channel, int pressure) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));
                map.put("channel", String.valueOf(channel));
                map.put("pressure", String.valueOf(pressure));
                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiChannelAftertouch", map);
            }

            // amount is passed exactly as the driver delivered it, with no re-centring or scaling
            // here.
            @Override
            public void onMidiPitchWheel(@NonNull MidiInputDevice sender, int cable, int channel, int amount) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));
                map.put("channel", String.valueOf(channel));
                map.put("amount", String.valueOf(amount));
                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiPitchWheel", map);
            }

            @Override
            public void onMidiSingleByte(@NonNull MidiInputDevice sender,
                                         int cable,
                                         int byte1) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));
                map.put("byte1", String.valueOf(byte1));
                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiSingleByte", map);
            }

            // The timing value is forwarded unchanged as one decimal string.
            @Override
            public void onMidiTimeCodeQuarterFrame(@NonNull MidiInputDevice sender, int cable, int timing) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));
                map.put("timing", String.valueOf(timing));
                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiTimeCodeQuarterFrame", map);
            }

            @Override
            public void onMidiSongSelect(@NonNull MidiInputDevice sender, int cable, int song) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));
                map.put("song", String.valueOf(song));
                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiSongSelect", map);
            }

            @Override
            public void onMidiSongPositionPointer(@NonNull MidiInputDevice sender, int cable, int position) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));
                map.put("position", String.valueOf(position));
                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiSongPositionPointer", map);
            }

            // Tune request and the real-time messages below carry nothing besides the cable, so
            // their events hold only the cable and the sender fields.
            @Override
            public void onMidiTuneRequest(@NonNull MidiInputDevice sender, int cable) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));

                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiTuneRequest", map);
            }

            // Under the MIDI standard clock runs at 24 ticks per quarter note, so at 120 BPM this
            // posts 48 separate runtime tasks a second.
            @Override
            public void onMidiTimingClock(@NonNull MidiInputDevice sender, int cable) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));

                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiTimingClock", map);
            }

            @Override
            public void onMidiStart(@NonNull MidiInputDevice sender, int cable) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));

                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiStart", map);
            }

            @Override
            public void onMidiContinue(@NonNull MidiInputDevice sender, int cable) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));

                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiContinue", map);
            }

            @Override
            public void onMidiStop(@NonNull MidiInputDevice sender, int cable) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));

                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiStop", map);
            }

            // Active sensing likewise posts one event for every message the device sends.
            @Override
            public void onMidiActiveSensing(@NonNull MidiInputDevice sender, int cable) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));

                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiActiveSensing", map);
            }

            @Override
            public void onMidiReset(@NonNull MidiInputDevice sender, int cable) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cable", String.valueOf(cable));

                map.put("ProductName", String.valueOf(sender.getProductName()));
                map.put("DeviceAddress", String.valueOf(sender.getDeviceAddress()));
                map.put("ManufacturerName", String.valueOf(sender.getManufacturerName()));

                SendMsgToCorona("onMidiReset", map);
            }

        };
    }

    /**
     * Entry point that require calls; argument 1 is the library name, and the functions are
     * registered into a table under that name.
     */
    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]
                {
                        new InitWrapper(),

                        new StartWrapper(),
                        new StopWrapper(),
                        new PlayNoteWrapper(),
                        new StopNoteWrapper(),
                        new isStartWrapper(),
                        new isStopWrapper()
                };

        // The name comes from the Lua stack rather than a constant, so the table matches whatever
        // name the plugin was required under.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // Returning 1 hands back the value JNLua's register leaves on top of the stack, the
        // library table, as require's result.
        return 1;
    }

    /**
     * Registry reference to the Lua listener. It is REFNIL until init() stores one, and is reset to
     * REFNIL on exit.
     */
    private int fListener = CoronaLua.REFNIL;

    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    /**
     * Clearing the flag on start and on resume lets note events reach Lua again.
     */
    @Override
    public void onStarted(CoronaRuntime runtime) {
        isSuspend = false;
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
        isSuspend = true;
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
        isSuspend = false;
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // A started driver is closed, so no device keeps posting to this runtime.
        Stop(runtime.getLuaState());
        // The registry slot is freed and the field reset, so a task dispatchEvent queued before
        // exit finds REFNIL rather than a freed reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = CoronaLua.REFNIL;

    }

    /**
     * Driver callbacks call this from their own thread; the work is posted through the runtime
     * task dispatcher, so the Lua state is touched inside executeUsing, from the runtime, rather
     * than on the callback's thread.
     */
    public void dispatchEvent(final String key, final String message) {
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {

                // If encoding fails, the caught exception leaves results as the empty string and
                // the event is still dispatched with that value.
                String results = "";
                HashMap<String, String> map = new HashMap<String, String>();
                // key names the callback and data is the map text SendMsgToCorona already encoded,
                // so data sits as a string inside the outer encoding; for a note on, key is
                // "onMidiNoteOn".
                map.put("key", key);
                map.put("data", message);
                try {
                    results = Global.jsonEncode(map).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LuaState L = runtime.getLuaState();

                // newEvent pushes a table named after EVENT_NAME; the string is pushed next, and
                // setField at -2 pops it into the table's result field, leaving the event table on
                // top.
                CoronaLua.newEvent(L, EVENT_NAME);
                L.pushString(results);
                L.setField(-2, "result");

                try {
                    // Errors raised while dispatching, including ones from the Lua listener, are
                    // swallowed so they never escape the runtime task.
                    CoronaLua.dispatchEvent(L, fListener, 0);
                } catch (Exception ignored) {
                }
            }

        });
    }

    // Pushes a new Lua table holding the given entries onto the stack
    private void dispatchTable(LuaState L, Hashtable table) {
        // The table is presized with one hash slot per entry; its absolute index is saved because
        // each pushString moves the top, so a relative -1 would point at the string.
        L.newTable(0, table.size());
        int index = L.getTop();

        for (Iterator iterator = table.keySet().iterator(); iterator.hasNext(); ) {
            // Keys and values are cast to String, so a non-string entry would throw
            // ClassCastException; the only callers put one "error" string.
            String nextKey = (String) iterator.next();
            String nextElement = (String) table.get(nextKey);

            L.pushString(nextElement);
            // setField pops the pushed string, so the stack ends with only the new table on top,
            // the single value PlayNote and StopNote return on error.
            L.setField(index, nextKey);
        }
    }

    private void ReceiveMsgFromCorona(LuaState L) {
        int last = L.getTop();
        for (int i = 0; i < last; ++i) {
        }
    }


    /**
     * Encodes the map and forwards its text; key becomes the key field of the event Lua receives.
     */
    private void SendMsgToCorona(String key, HashMap<String, String> map) {

        Object results = null;

        try {
            results = Global.jsonEncode(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dispatchEvent(key, results.toString());
    }

    /**
     * Overload that forwards text already formed, without encoding it again.
     */
    private void SendMsgToCorona(String key, String msg) {
        dispatchEvent(key, msg);
    }

    /**
     * Stores argument 1 only when it is a function or a table listening for EVENT_NAME, otherwise
     * the previous listener stays; deleting the old reference first frees its registry slot, so a
     * second init replaces the listener rather than leaking one.
     */
    public int init(LuaState L) {
        if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
            CoronaLua.deleteRef(L, fListener);
            fListener = CoronaLua.newRef(L, 1);
        }
        return 0;
    }

    /**
     * A running driver is closed synchronously first, then the open is posted to the UI thread, so
     * this returns 0 before the open happens and isStart may still read false right after.
     */
    public int Start(LuaState L) {

        if (isStart) {
            Stop(L);
        }

        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // When the driver is missing, Lua gets a "Listener" event with status "-1" instead
                // of an error return, since this runs after Start has already returned.
                if (usbMidiDriver != null) {
                    usbMidiDriver.open();
                    isStart = true;
                } else {
                    Hmsg.clear();
                    Hmsg.put("status", "-1");
                    Hmsg.put("result", " usbMidiDriver == null");
                    SendMsgToCorona("Listener", Hmsg);
                    return;
                }
            }
        });

        return 0;
    }

    /**
     * Closes on the caller's thread, unlike Start; when isStart is false nothing happens, so
     * repeated calls do nothing. L is never read, which lets onExiting pass the runtime's state.
     */
    public int Stop(LuaState L) {


        if (isStart) {
            if (usbMidiDriver != null) {
                usbMidiDriver.close();
                isStart = false;
            } else {

                // Reached only when isStart is true yet the driver is null; the failure is
                // reported as status "-1" through the listener.
                Hmsg.clear();
                Hmsg.put("status", "-1");
                Hmsg.put("result", "usbMidiDriver == null");
                SendMsgToCorona("Listener", Hmsg);
                return 0;
            }
        }

        return 0;
    }

    /**
     * Expects a table at argument 1 with cable, channel, note and velocity, and returns one value:
     * "1" once sent, "0" with no output device, "-1" with no driver, or a table with an error
     * field if anything throws.
     */
    public int PlayNote(LuaState L) {
        try {

            if (usbMidiDriver != null) {

                // Each field is parsed as a double and truncated toward zero, so "60.0" and "60.9"
                // both give 60; text that does not parse throws and leads to the error table.
                final int cable = (int) Double.parseDouble(Global.getLuaTableEntryValueFrom(L, 1, "cable"));
                final int channel = (int) Double.parseDouble(Global.getLuaTableEntryValueFrom(L, 1, "channel"));
                final int note = (int) Double.parseDouble(Global.getLuaTableEntryValueFrom(L, 1, "note"));
                final int velocity = (int) Double.parseDouble(Global.getLuaTableEntryValueFrom(L, 1, "velocity"));

                // Only the first element of the set's array receives the note; which device that
                // is follows the set's iteration order, so with several outputs attached Lua
                // cannot choose one.
                Set<MidiOutputDevice> list = usbMidiDriver.getMidiOutputDevices();
                Log.v("android", "PlayNote size = " + String.valueOf(list.size()));

                // The set is read whether or not Start has run, so it can be empty and the result
                // "0".
                if (list.size() > 0) {
                    Object[] array = list.toArray();
                    ((MidiOutputDevice) array[0]).sendMidiNoteOn(cable, channel, note, velocity);
                    L.pushString(String.valueOf(1));
                } else {
                    L.pushString(String.valueOf(0));
                }
            } else {
                L.pushString(String.valueOf(-1));
            }

        } catch (Exception ex) {
            Hashtable table = new Hashtable();
            ex.printStackTrace();
            table.put("error", ex.toString());
            dispatchTable(L, table);
        }

        return 1;
    }

    /**
     * Mirrors PlayNote with a note off message, the same table fields, the same return strings and
     * the same error table; velocity goes out as given, as the release velocity.
     */
    public int StopNote(LuaState L) {
        try {

            if (usbMidiDriver != null) {
                final int cable = (int) Double.parseDouble(Global.getLuaTableEntryValueFrom(L, 1, "cable"));
                final int channel = (int) Double.parseDouble(Global.getLuaTableEntryValueFrom(L, 1, "channel"));
                final int note = (int) Double.parseDouble(Global.getLuaTableEntryValueFrom(L, 1, "note"));
                final int velocity = (int) Double.parseDouble(Global.getLuaTableEntryValueFrom(L, 1, "velocity"));

                Set<MidiOutputDevice> list = usbMidiDriver.getMidiOutputDevices();
                Log.v("android", "StopNote size = " + String.valueOf(list.size()));

                if (list.size() > 0) {
                    Object[] array = list.toArray();
                    ((MidiOutputDevice) array[0]).sendMidiNoteOff(cable, channel, note, velocity);
                    L.pushString(String.valueOf(1));
                } else {
                    L.pushString(String.valueOf(0));
                }
            } else {
                L.pushString(String.valueOf(-1));
            }

        } catch (Exception ex) {
            Hashtable table = new Hashtable();
            ex.printStackTrace();
            table.put("error", ex.toString());
            dispatchTable(L, table);
        }

        return 1;
    }

    /**
     * Returns "true" or "false" as a string, not a Lua boolean; any string is truthy in Lua, so
     * callers must compare against the text.
     */
    public int isStart(LuaState L) {
        L.pushString(String.valueOf(isStart));
        return 1;
    }

    /**
     * The string complement of isStart, so between Start returning and the UI thread opening the
     * driver this still reports "true".
     */
    public int isStop(LuaState L) {
        L.pushString(String.valueOf(!isStart));
        return 1;
    }
}
