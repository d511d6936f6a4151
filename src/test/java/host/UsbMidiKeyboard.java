/*
 * Builds a USB device with one MIDI interface and plays its side of the app's connection: send
 * queues packets for the app to read, and receive reads what the app wrote. The connection is
 * looked up by device name in RecordingUsbManager, so it exists only once the app has opened the
 * device; opened and hasReceived check for that.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;

/**
 * A stand-in USB MIDI keyboard: one MIDI streaming interface (audio class 1, subclass 3) with a bulk
 * IN and a bulk OUT endpoint of 4-byte packets, plugged into Robolectric's UsbManager.
 */
public class UsbMidiKeyboard {
    public final UsbDevice device;

    public UsbMidiKeyboard(String deviceName) {
        // Forgets a connection recorded earlier under this name, so opened stays false until the
        // app opens this device.
        RecordingUsbManager.opened.remove(deviceName);
        // Interface 1, alternate setting 0, audio class, subclass 3, protocol 0.
        UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        midi.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 4, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 4, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {midi});
        device = new UsbDevice.Builder(deviceName, 0x0499, 0x1054, 0, 0, 0, "Maker", "Digital Keyboard",
                "1.0", new UsbConfiguration[] {configuration}, "1", false, false, true, false, false).build(new IUsbSerialReader.Default());
    }

    /** Attaches the keyboard, and sends the system's broadcast when broadcast is true. */
    public void plugIn(boolean broadcast) {
        // The true marks the app as already holding permission for the device, so no request is
        // needed.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        if (broadcast) {
            broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        }
    }

    public void pullOut() {
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    /** Sends packets to the app, four bytes each. */
    public void send(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Narrowing keeps the low 8 bits, so 0x93 is stored as the byte -109 and reaches the
            // app as 0x93.
            data[i] = (byte) bytes[i];
        }
        connection().writeIncomingData(data);
    }

    /** The next packet that the app sent, as hex. */
    public String receive() throws IOException {
        byte[] packet = new byte[4];
        connection().readOutgoingData(packet);
        // Formatter prints a negative Byte as unsigned, so the byte -111 shows as 91.
        return String.format("%02x %02x %02x %02x", packet[0], packet[1], packet[2], packet[3]);
    }

    /** Whether the app has opened the keyboard. */
    public boolean opened() {
        return RecordingUsbManager.opened.containsKey(device.getDeviceName());
    }

    /** Whether a whole packet from the app waits to be received. */
    public boolean hasReceived() throws IOException {
        // opened is checked first, so no connection is looked up before the app has one; fewer
        // than 4 bytes is not yet a whole packet.
        return opened() && connection().getOutgoingDataStream().available() >= 4;
    }

    public ShadowUsbDeviceConnection connection() {
        return shadowOf(RecordingUsbManager.opened.get(device.getDeviceName()));
    }

    private void broadcast(String action) {
        // EXTRA_DEVICE carries the device, as the system's own broadcasts do.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
