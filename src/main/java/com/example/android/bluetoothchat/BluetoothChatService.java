package com.example.android.bluetoothchat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.android.common.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Sets up and manages the Bluetooth link to the adapter. A thread connects to the device and
 * another one reads from it once connected. Everything it learns goes to the handler:
 * 1 state change (arg1), 2 text read (obj, a String), 3 bytes written (obj), 4 device name
 * (bundle "device_name"), 5 toast (bundle "toast").
 */
public class BluetoothChatService {
    // Debugging
    private static final String TAG = "BluetoothChatService";

    // The serial-port service of the adapter
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // States: 0 none, 1 listen, 2 connecting, 3 connected
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state;
    // The last device asked for and how, kept for reconnect()
    private BluetoothDevice lastDevice;
    private boolean lastSecure;

    /**
     * @param context the caller's activity; the phone's default adapter is used, not this
     * @param handler gets each of the messages listed above
     */
    public BluetoothChatService(Context context, Handler handler) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = STATE_NONE;
        this.handler = handler;
    }

    /**
     * Sets the state and tells the handler, on every change.
     */
    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + this.state + " -> " + state);
        this.state = state;
        // arg1 is the new state and arg2 is unused. The message is sent on every call, even when
        // the state is unchanged.
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * One of the four states above.
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * Drops any connection or attempt and waits in the listen state. Nothing listens for incoming
     * connections: the app always connects out.
     */
    public synchronized void start() {
        Log.d(TAG, "start");
        // The threads are closed before the state changes. A failure they report afterwards is
        // ignored.
        cancelThreads();
        setState(STATE_LISTEN);
    }

    /**
     * Drops what runs and opens the link to the device on a thread of its own. Device and flag
     * are kept, so reconnect() can do the same again.
     *
     * @param device the adapter to link to
     * @param secure Socket Security type - Secure (true) , Insecure (false)
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Log.d(TAG, "connect to: " + device);
        cancelThreads();
        lastDevice = device;
        lastSecure = secure;
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        // Set after start(), and still safe: the thread needs this lock to reach connected() or
        // connectionFailed(), and connect() holds it.
        setState(STATE_CONNECTING);
    }

    /**
     * Connects again to the last device, the same way.
     */
    public synchronized void reconnect() {
        if (lastDevice != null) {
            connect(lastDevice, lastSecure);
        }
    }

    /**
     * The socket is open: starts reading from it and tells the handler the device's name.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        Log.d(TAG, "connected");
        // Cleared without cancel(): the open socket now belongs to the ConnectedThread.
        connectThread = null;
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        // The name goes first: the handler shows it when the connected state arrives.
        Message msg = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /**
     * Closes the link or the attempt and goes back to state 0.
     */
    public synchronized void stop() {
        Log.d(TAG, "stop");
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Callers hold the lock. Each thread is closed and dropped, so its later connectionFailed() or
     * connectionLost() call finds another thread and returns silently.
     */
    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Sends to the adapter, or does nothing when not connected. The lock is held only to read the
     * state, not during the write.
     *
     * @param out the command, already ended by its carriage return
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            // Read under the lock. While the state is 3, connectedThread is set, because
            // connected() starts it before changing the state.
            r = connectedThread;
        }
        // Written outside the lock, so a blocked write cannot hold up connectionLost() or stop(),
        // which need the lock.
        r.write(out);
    }

    private void sendToast(String text) {
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The connection attempt failed. An attempt cancelled on purpose says nothing.
     */
    private synchronized void connectionFailed(ConnectThread thread) {
        // An attempt cancelled on purpose was already replaced or cleared by cancelThreads(), so
        // it ends here without a toast.
        if (thread != connectThread) {
            return;
        }
        connectThread = null;
        sendToast("Unable to connect device");
        setState(STATE_LISTEN);
    }

    /**
     * The connection was dropped. ChatHandler matches this exact text to reconnect. A connection
     * closed on purpose says nothing.
     */
    private synchronized void connectionLost(ConnectedThread thread) {
        if (thread != connectedThread) {
            return;
        }
        thread.cancel();
        connectedThread = null;
        sendToast("Device connection was lost");
        setState(STATE_LISTEN);
    }

    /**
     * Opens the socket once. An open socket goes on to connected(), a failure to
     * connectionFailed(); there is no second try here.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            BluetoothSocket tmp = null;
            try {
                if (secure) {
                    // A secure socket asks for an authenticated, encrypted link; an insecure one
                    // does not.
                    tmp = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                }
            } catch (IOException e) {
                Log.error(TAG, "Socket create() failed: " + e);
            }
            socket = tmp;
        }

        public void run() {
            // Discovery slows a connection down
            adapter.cancelDiscovery();
            try {
                // Blocks until it succeeds or throws
                socket.connect();
            } catch (IOException e) {
                // The socket is closed before the failure is reported. The state goes back to 1
                // only if this attempt is still the current one.
                cancel();
                connectionFailed(this);
                return;
            }
            // Checked under the service's lock, so a connect() or stop() that ran during
            // socket.connect() is always seen. A cancelled attempt closes its own socket.
            synchronized (BluetoothChatService.this) {
                if (connectThread != this) {
                    // cancelled while connecting
                    cancel();
                    return;
                }
                // Runs with the lock already held. Java locks are re-entrant, so the synchronized
                // connected() does not block.
                connected(socket, device);
            }
        }

        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.error(TAG, "close() of connect socket failed: " + e);
            }
        }
    }

    /**
     * This thread runs during a connection with the adapter and hands on everything it reads.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inStream;
        private final OutputStream outStream;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.error(TAG, "temp sockets not created: " + e);
            }
            inStream = tmpIn;
            outStream = tmpOut;
        }

        public void run() {
            // Each read hands on whatever has arrived, up to 1024 bytes, so one reply can reach
            // the handler in several pieces.
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int bytes = inStream.read(buffer);
                    // End of stream: the other side closed the link
                    if (bytes < 0) {
                        connectionLost(this);
                        break;
                    }
                    // arg1 is the byte count. The text is decoded with the platform's default
                    // charset.
                    handler.obtainMessage(2, bytes, -1, new String(buffer, 0, bytes)).sendToTarget();
                } catch (IOException e) {
                    // A read ended by cancel() also lands here. connectionLost() ignores it once
                    // this thread is no longer current.
                    connectionLost(this);
                    break;
                }
            }
        }

        /**
         * Puts the bytes on the socket and hands them to the handler too, so the list shows them.
         *
         * @param buffer what to send
         */
        void write(byte[] buffer) {
            try {
                outStream.write(buffer);
                outStream.flush();
                // The bytes reach the handler only after a successful write. A failed write is
                // only logged.
                handler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.error(TAG, "Exception during write: " + e);
            }
        }

        void cancel() {
            // The interrupt ends a read blocked on a stream that closing the socket leaves open
            interrupt();
            try {
                socket.close();
            } catch (IOException e) {
                Log.error(TAG, "close() of connect socket failed: " + e);
            }
        }
    }
}
