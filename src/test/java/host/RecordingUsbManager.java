/*
 * Wraps openDevice of Robolectric's UsbManager shadow: each connection it returns is stored by
 * device name, and a later open of the same name replaces the entry.
 */
package host;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric's UsbManager, keeping the connection that the app opened to each device so that the
 * device's side of it can be played.
 */
@Implements(UsbManager.class)
public class RecordingUsbManager extends ShadowUsbManager {
    /**
     * Static, so entries outlive a test; UsbMidiKeyboard removes its own name when it is built.
     */
    static final Map<String, UsbDeviceConnection> opened = new ConcurrentHashMap<String, UsbDeviceConnection>();

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        opened.put(device.getDeviceName(), connection);
        return connection;
    }
}
