/*
 * Stand-in for the USB MIDI driver library's jp.kshoji.driver.midi.device.MidiOutputDevice: writes
 * USB-MIDI event packets to a device's bulk OUT endpoint.
 */
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public class MidiOutputDevice {
    private static final int TIMEOUT_MILLIS = 100;

    private final UsbDevice usbDevice;
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;

    public MidiOutputDevice(UsbDevice usbDevice, UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.usbDevice = usbDevice;
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public void sendMidiNoteOn(int cable, int channel, int note, int velocity) {
        send(0x9, cable, 0x90 | (channel & 0xf), note, velocity);
    }

    public void sendMidiNoteOff(int cable, int channel, int note, int velocity) {
        send(0x8, cable, 0x80 | (channel & 0xf), note, velocity);
    }

    private void send(int codeIndexNumber, int cable, int byte1, int byte2, int byte3) {
        byte[] packet = {(byte) (((cable & 0xf) << 4) | codeIndexNumber), (byte) byte1, (byte) byte2, (byte) byte3};
        // This stub writes each packet at once on the caller's thread and drops the bulkTransfer
        // result, unlike the library, which queues packets for a background output thread.
        connection.bulkTransfer(endpoint, packet, packet.length, TIMEOUT_MILLIS);
    }

    public String getProductName() {
        return usbDevice.getProductName();
    }

    public String getDeviceAddress() {
        return usbDevice.getDeviceName();
    }

    public String getManufacturerName() {
        return usbDevice.getManufacturerName();
    }
}
