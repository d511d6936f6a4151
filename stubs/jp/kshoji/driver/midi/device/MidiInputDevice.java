/*
 * Stand-in for the USB MIDI driver library's jp.kshoji.driver.midi.device.MidiInputDevice: a thread of
 * its own reads 4-byte USB-MIDI event packets from a device's bulk IN endpoint and calls, for each,
 * the driver's callback that the packet's code index number names (USB MIDI class definition 1.0).
 */
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import jp.kshoji.driver.midi.util.UsbMidiDriver;

public class MidiInputDevice {
    private final UsbDevice usbDevice;
    private final UsbMidiDriver driver;
    private final UsbRequest request = new UsbRequest();
    private final ByteArrayOutputStream systemExclusive = new ByteArrayOutputStream();
    private volatile boolean running = true;

    public MidiInputDevice(UsbDevice usbDevice, final UsbDeviceConnection connection, UsbEndpoint endpoint,
                           UsbMidiDriver driver) {
        this.usbDevice = usbDevice;
        this.driver = driver;
        request.initialize(connection, endpoint);
        final ByteBuffer buffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running && request.queue(buffer) && connection.requestWait() == request) {
                    for (int i = 0; i + 4 <= buffer.position(); i += 4) {
                        receive(buffer.array(), i);
                    }
                    buffer.clear();
                }
            }
        }, "MidiInputDevice " + usbDevice.getDeviceName());
        reader.setDaemon(true);
        reader.start();
    }

    /** Ends the reader thread. */
    public void stop() {
        running = false;
        request.close();
    }

    private void receive(byte[] packet, int offset) {
        int cable = (packet[offset] >> 4) & 0xf;
        int codeIndexNumber = packet[offset] & 0xf;
        int byte1 = packet[offset + 1] & 0xff;
        int byte2 = packet[offset + 2] & 0xff;
        int byte3 = packet[offset + 3] & 0xff;
        int channel = byte1 & 0xf;
        switch (codeIndexNumber) {
            case 0x0:
                driver.onMidiMiscellaneousFunctionCodes(this, cable, byte1, byte2, byte3);
                break;
            case 0x1:
                driver.onMidiCableEvents(this, cable, byte1, byte2, byte3);
                break;
            case 0x2:
            case 0x3:
                if (byte1 == 0xf1) {
                    driver.onMidiTimeCodeQuarterFrame(this, cable, byte2);
                } else if (byte1 == 0xf3) {
                    driver.onMidiSongSelect(this, cable, byte2);
                } else if (byte1 == 0xf2) {
                    driver.onMidiSongPositionPointer(this, cable, byte2 | (byte3 << 7));
                } else {
                    driver.onMidiSystemCommonMessage(this, cable,
                            copy(packet, offset + 1, codeIndexNumber == 0x2 ? 2 : 3));
                }
                break;
            case 0x4:
                systemExclusive.write(packet, offset + 1, 3);
                break;
            case 0x5:
                if (systemExclusive.size() == 0 && byte1 != 0xf7) {
                    // A single-byte system common message, not the end of a system exclusive.
                    if (byte1 == 0xf6) {
                        driver.onMidiTuneRequest(this, cable);
                    } else {
                        driver.onMidiSystemCommonMessage(this, cable, copy(packet, offset + 1, 1));
                    }
                    break;
                }
                // Otherwise the system exclusive ends with this byte.
            case 0x6:
            case 0x7:
                systemExclusive.write(packet, offset + 1, codeIndexNumber - 0x4);
                driver.onMidiSystemExclusive(this, cable, systemExclusive.toByteArray());
                systemExclusive.reset();
                break;
            case 0x8:
                driver.onMidiNoteOff(this, cable, channel, byte2, byte3);
                break;
            case 0x9:
                driver.onMidiNoteOn(this, cable, channel, byte2, byte3);
                break;
            case 0xa:
                driver.onMidiPolyphonicAftertouch(this, cable, channel, byte2, byte3);
                break;
            case 0xb:
                driver.onMidiControlChange(this, cable, channel, byte2, byte3);
                break;
            case 0xc:
                driver.onMidiProgramChange(this, cable, channel, byte2);
                break;
            case 0xd:
                driver.onMidiChannelAftertouch(this, cable, channel, byte2);
                break;
            case 0xe:
                driver.onMidiPitchWheel(this, cable, channel, byte2 | (byte3 << 7));
                break;
            default:
                singleByte(cable, byte1);
                break;
        }
    }

    private void singleByte(int cable, int byte1) {
        switch (byte1) {
            case 0xf8:
                driver.onMidiTimingClock(this, cable);
                break;
            case 0xfa:
                driver.onMidiStart(this, cable);
                break;
            case 0xfb:
                driver.onMidiContinue(this, cable);
                break;
            case 0xfc:
                driver.onMidiStop(this, cable);
                break;
            case 0xfe:
                driver.onMidiActiveSensing(this, cable);
                break;
            case 0xff:
                driver.onMidiReset(this, cable);
                break;
            default:
                driver.onMidiSingleByte(this, cable, byte1);
                break;
        }
    }

    private static byte[] copy(byte[] packet, int from, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(packet, from, bytes, 0, length);
        return bytes;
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
