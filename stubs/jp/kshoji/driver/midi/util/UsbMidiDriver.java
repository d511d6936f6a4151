/*
 * Stand-in for the USB MIDI driver library's jp.kshoji.driver.midi.util.UsbMidiDriver, which Maven
 * Central does not serve: the members that the plug-in calls or overrides, doing the work over
 * Android's USB host API. open() opens each device with a USB-MIDI streaming interface (audio class 1,
 * subclass 3) that the app may use and reports it with its input and output; while open it follows
 * USB attach and detach; close() stops and forgets the devices.
 */
package jp.kshoji.driver.midi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;

public abstract class UsbMidiDriver {
    private final Context context;
    private final UsbManager usbManager;
    private final Map<UsbDevice, UsbDeviceConnection> connections = new HashMap<UsbDevice, UsbDeviceConnection>();
    private final Map<UsbDevice, MidiInputDevice> inputDevices = new HashMap<UsbDevice, MidiInputDevice>();
    private final Map<UsbDevice, MidiOutputDevice> outputDevices = new HashMap<UsbDevice, MidiOutputDevice>();
    private boolean open;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                attach(device);
            } else if (connections.containsKey(device)) {
                MidiInputDevice input = inputDevices.get(device);
                MidiOutputDevice output = outputDevices.get(device);
                release(device);
                if (input != null) {
                    onMidiInputDeviceDetached(input);
                }
                if (output != null) {
                    onMidiOutputDeviceDetached(output);
                }
                onDeviceDetached(device);
            }
        }
    };

    public UsbMidiDriver(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void open() {
        if (open) {
            return;
        }
        open = true;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            attach(device);
        }
    }

    public void close() {
        if (!open) {
            return;
        }
        open = false;
        context.unregisterReceiver(usbReceiver);
        for (UsbDevice device : new ArrayList<UsbDevice>(connections.keySet())) {
            release(device);
        }
    }

    public Set<MidiOutputDevice> getMidiOutputDevices() {
        return new LinkedHashSet<MidiOutputDevice>(outputDevices.values());
    }

    private void attach(UsbDevice device) {
        UsbInterface midiInterface = findMidiStreamingInterface(device);
        // A device without USB permission is skipped here and stays unused until it is attached
        // again after permission is granted, unlike the library, which asks the user for
        // permission.
        if (midiInterface == null || connections.containsKey(device) || !usbManager.hasPermission(device)) {
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            return;
        }
        if (!connection.claimInterface(midiInterface, true)) {
            connection.close();
            return;
        }
        connections.put(device, connection);
        onDeviceAttached(device);
        for (int i = 0; i < midiInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = midiInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && !inputDevices.containsKey(device)) {
                MidiInputDevice input = new MidiInputDevice(device, connection, endpoint, this);
                inputDevices.put(device, input);
                onMidiInputDeviceAttached(input);
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && !outputDevices.containsKey(device)) {
                MidiOutputDevice output = new MidiOutputDevice(device, connection, endpoint);
                outputDevices.put(device, output);
                onMidiOutputDeviceAttached(output);
            }
        }
    }

    private static UsbInterface findMidiStreamingInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // This stub only accepts class-compliant interfaces (audio class, subclass 3), unlike
            // the library, which also opens vendor-specific devices listed in its device filter.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                    && usbInterface.getInterfaceSubclass() == 3) {
                return usbInterface;
            }
        }
        return null;
    }

    private void release(UsbDevice device) {
        MidiInputDevice input = inputDevices.remove(device);
        if (input != null) {
            input.stop();
        }
        outputDevices.remove(device);
        UsbDeviceConnection connection = connections.remove(device);
        connection.releaseInterface(findMidiStreamingInterface(device));
        connection.close();
    }

    public abstract void onDeviceAttached(UsbDevice usbDevice);

    public abstract void onDeviceDetached(UsbDevice usbDevice);

    public abstract void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice);

    public abstract void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice);

    public abstract void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice);

    public abstract void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice);

    public abstract void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);

    public abstract void onMidiCableEvents(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);

    public abstract void onMidiSystemCommonMessage(MidiInputDevice sender, int cable, byte[] bytes);

    public abstract void onMidiSystemExclusive(MidiInputDevice sender, int cable, byte[] systemExclusive);

    public abstract void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity);

    public abstract void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity);

    public abstract void onMidiPolyphonicAftertouch(MidiInputDevice sender, int cable, int channel, int note, int pressure);

    public abstract void onMidiControlChange(MidiInputDevice sender, int cable, int channel, int function, int value);

    public abstract void onMidiProgramChange(MidiInputDevice sender, int cable, int channel, int program);

    public abstract void onMidiChannelAftertouch(MidiInputDevice sender, int cable, int channel, int pressure);

    public abstract void onMidiPitchWheel(MidiInputDevice sender, int cable, int channel, int amount);

    public abstract void onMidiSingleByte(MidiInputDevice sender, int cable, int byte1);

    public abstract void onMidiTimeCodeQuarterFrame(MidiInputDevice sender, int cable, int timing);

    public abstract void onMidiSongSelect(MidiInputDevice sender, int cable, int song);

    public abstract void onMidiSongPositionPointer(MidiInputDevice sender, int cable, int position);

    public abstract void onMidiTuneRequest(MidiInputDevice sender, int cable);

    public abstract void onMidiTimingClock(MidiInputDevice sender, int cable);

    public abstract void onMidiStart(MidiInputDevice sender, int cable);

    public abstract void onMidiContinue(MidiInputDevice sender, int cable);

    public abstract void onMidiStop(MidiInputDevice sender, int cable);

    public abstract void onMidiActiveSensing(MidiInputDevice sender, int cable);

    public abstract void onMidiReset(MidiInputDevice sender, int cable);
}
