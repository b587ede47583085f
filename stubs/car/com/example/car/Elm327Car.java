/*
 * Stand-in for a device: a car (CVT, engine ECU, AWD unit) with an ELM327 Bluetooth OBD adapter
 * plugged in. The app talks to that hardware over an RFCOMM socket, which does not exist in
 * Robolectric tests and runs, so this class answers on the socket that Robolectric's Bluetooth
 * shadows give the app, in the adapter's text form. Every reply is computed from the public
 * fields; the clear, reset and write commands change them.
 */
package com.example.car;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.example.android.bluetoothchat.DataSample;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class Elm327Car {

    /** The serial-port service the app connects to. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // What the car reports; the tests set them
    public volatile double speed = 0;               // km/h
    public volatile double rpm = 750;               // engine speed
    public volatile double engineTemp = 90;         // coolant, C
    public volatile double cvtTemp = 60;            // ATF, C
    public volatile double fuelLevel = 50;          // %
    public volatile double maf = 2.5;               // air flow, g/s
    public volatile double accelerator = 0;         // pedal, 0..8 /8
    public volatile double gearRatio = 2.349;
    public volatile double stepMotor = 0;
    public volatile double secPressureTarget = 1.0; // MPa
    public volatile double secPressure = 1.0;
    public volatile double priPressure = 0.5;
    public volatile double linePressure = 1.2;
    public volatile double luPressure = 0;
    public volatile double clutchLockup = 0;        // ISOLT1, A
    public volatile double slipRev = 0;             // rpm
    public volatile double engineTorque = 20;       // Nm
    public volatile double torqueConverterRatio = 1.0;
    public volatile double awdCurrent = 0;          // A
    public volatile int virtualGear = 0;            // lever: -1 R, 0 P/N, 1..7 gear
    public volatile int deterioration = 0;          // CVTF deterioration date
    public volatile int engineBrake = 0;            // 0..4, the app's dialog index
    public volatile int ecuDtcCount = 0;
    public volatile boolean lampOn = true;          // check-engine lamp lit while codes are stored
    /** Stored CVT codes, 4 hex digits each, e.g. "0710" or "D000" (U1000). */
    public final List<String> cvtDtc = new CopyOnWriteArrayList<>();

    /** Every command received, without spaces, e.g. "ATZ", "2101", "3B0102". */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    private final BluetoothDevice device;
    private volatile BluetoothSocket socket;
    private volatile Thread thread;
    private volatile boolean echo = true;

    /** Takes the socket the app will get for this device and starts answering on it. */
    public Elm327Car(BluetoothDevice device) {
        this.device = device;
        attach();
    }

    /** Breaks the link: the app's read ends and the car stops answering on this socket. */
    public synchronized void drop() {
        thread.interrupt();
        thread = null;
        try {
            shadowOf(socket).getInputStreamFeeder().close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Takes the link again: the app's next connect gets a new socket the car answers on. */
    public synchronized void restore() {
        if (null != thread)
            drop();
        ShadowBluetoothDevice.reset();
        attach();
    }

    private void attach() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final BluetoothSocket served = socket;
        thread = new Thread(() -> serve(served), "Elm327Car");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads commands ending in CR and writes each reply, echoed first while echo is on. The app
     * does not flush its writes, and a blocked pipe read sees unflushed bytes only after a second,
     * so the car polls for them.
     */
    private void serve(BluetoothSocket socket) {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        StringBuilder line = new StringBuilder();
        try {
            while (Thread.currentThread() == thread) {
                if (0 == in.available()) {
                    Thread.sleep(2);
                    continue;
                }
                int c = in.read();
                if ('\r' != c) {
                    line.append((char) c);
                    continue;
                }
                String command = line.toString();
                line.setLength(0);
                String cmd = command.replaceAll("\\s", "").toUpperCase();
                if (cmd.isEmpty())
                    continue;
                commands.add(cmd);
                String reply = (echo ? command + "\r" : "") + answer(cmd) + "\r\r>";
                try {
                    out.write(reply.getBytes());
                    out.flush();
                } catch (IOException e) {
                    // the app is not reading: the reply is lost, as on the air
                }
            }
        } catch (IOException | InterruptedException e) {
            // link dropped
        }
    }

    /** The adapter's answer to one command (no spaces, upper case), without the prompt. */
    public String answer(String cmd) {
        if (cmd.equals("ATZ")) {
            echo = true;
            // ATZ restores only echo here. A real ELM327 resets all its settings to their
            // defaults.
            return "ELM327 v1.5";
        }
        if (cmd.startsWith("ATE")) {
            echo = cmd.equals("ATE1");
            return "OK";
        }
        // Every other AT command gets OK here, while a real ELM327 answers some with data, such as
        // ATI with its version string and ATRV with the supply voltage.
        if (cmd.startsWith("AT"))
            return "OK";
        switch (cmd) {
            case "10C0":
                return bytes(0x50, 0xC0);
            case "17FF00": {
                int[] data = new int[2 + 3 * cvtDtc.size()];
                data[0] = 0x57;
                data[1] = cvtDtc.size();
                for (int i = 0; i < cvtDtc.size(); i++) {
                    int code = Integer.parseInt(cvtDtc.get(i), 16);
                    data[2 + 3 * i] = code >> 8;
                    data[3 + 3 * i] = code & 0xFF;
                    data[4 + 3 * i] = 0x00; // status
                }
                return bytes(data);
            }
            case "14FF00":
                cvtDtc.clear();
                return bytes(0x54, 0xFF, 0x00);
            case "2103":
                return bytes(0x61, 0x03, deterioration >>> 24, (deterioration >> 16) & 0xFF,
                        (deterioration >> 8) & 0xFF, deterioration & 0xFF);
            case "2101":
                return bytes(cvtFrame());
            case "0105":
                return bytes(0x41, 0x05, (int) raw(engineTemp + 40, 1));
            case "012F":
                return bytes(0x41, 0x2F, (int) raw(fuelLevel * 255 / 100, 1));
            case "0110": {
                int v = (int) raw(maf * 100, 2);
                return bytes(0x41, 0x10, v >> 8, v & 0xFF);
            }
            case "010C": {
                int v = (int) raw(rpm * 4, 2);
                return bytes(0x41, 0x0C, v >> 8, v & 0xFF);
            }
            case "010D":
                return bytes(0x41, 0x0D, (int) raw(speed, 1));
            case "0101":
                // Status byte: bit 7 the MIL, bits 0..6 the stored code count
                return bytes(0x41, 0x01, (0 < ecuDtcCount) ? (lampOn ? 0x80 : 0) | ecuDtcCount : 0, 0x07, 0xE5, 0x00);
            case "04":
                ecuDtcCount = 0;
                return bytes(0x44);
            case "2211100401":
                return bytes(0x62, 0x11, 0x10, (int) raw(awdCurrent / DataSample.AWD_SCALE, 1));
        }
        if (cmd.matches("3B02[0-9A-F]{8}")) {
            deterioration = (int) Long.parseLong(cmd.substring(4), 16);
            return bytes(0x7B, 0x02);
        }
        if (cmd.matches("3B01[0-9A-F]{2}")) {
            engineBrake = Integer.parseInt(cmd.substring(4), 16);
            return bytes(0x7B, 0x01);
        }
        // Any command not handled above gets ?, which a real adapter gives only for a command it
        // cannot parse. A well-formed request that the car does not answer gives NO DATA there.
        return "?";
    }

    /** The 0x46-byte reply to 2101, laid out by DataSample.FRAME. */
    private int[] cvtFrame() {
        double primary = rpm - slipRev;
        // In the rows of DataSample.FRAME: the params-log columns LEVER .. TRQ_RTO, engine brake
        double[] values = {virtualGear, speed, rpm, accelerator, cvtTemp, gearRatio, stepMotor,
                secPressureTarget, secPressure, priPressure, linePressure, luPressure,
                clutchLockup, awdCurrent, deterioration, speed, speed, primary, primary,
                (0 < gearRatio) ? primary / gearRatio : 0, rpm, slipRev, engineTorque,
                torqueConverterRatio, engineBrake};
        int[] frame = new int[DataSample.FRAME_LENGTH];
        frame[0] = 0x61;
        frame[1] = 0x01;
        for (int i = 0; i < values.length; i++) {
            double[] row = DataSample.FRAME[i];
            int offset = (int) row[0];
            int length = (int) row[1];
            long v = raw((values[i] - row[3]) / row[2], length);
            for (int k = length - 1; k >= 0; k--, v >>= 8)
                frame[offset + k] = (int) (v & 0xFF);
        }
        return frame;
    }

    /** A value rounded into an unsigned field of the given byte count. */
    private static long raw(double value, int length) {
        long max = (1L << (8 * length)) - 1;
        return Math.max(0, Math.min(max, Math.round(value)));
    }

    /**
     * Data bytes as the adapter prints them: one line when they fit a single CAN frame (7 bytes),
     * else the length and numbered frames, "0:" with 6 bytes and the later ones with 7.
     */
    private static String bytes(int... data) {
        StringBuilder s = new StringBuilder();
        if (data.length <= 7) {
            for (int b : data)
                s.append(String.format("%02X ", b));
            return s.toString();
        }
        s.append(String.format("%03X \r", data.length));
        for (int i = 0, n = 0; i < data.length; n++) {
            s.append(String.format("%X: ", n % 16));
            for (int k = (0 == n) ? 6 : 7; k > 0; k--, i++)
                s.append(String.format("%02X ", (i < data.length) ? data[i] : 0));
            if (i < data.length)
                s.append('\r');
        }
        return s.toString();
    }
}
