package com.example.android.bluetoothchat;

import android.os.Handler;

/**
 * Starts the data monitor by itself: ten seconds after start() it posts message 7 to the handler,
 * once, unless a button was pressed or stop() came first.
 */
final class AutoStart {
    final ChatFragment activity;

    // Handler receiving the start message
    final Handler handler;

    AutoStart(ChatFragment activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void start() {
        // Posts one delayed message 7 per call, 10000 ms being the ten seconds. A second call
        // before it fires queues a second one.
        this.handler.sendEmptyMessageDelayed(7, 10000);
    }

    public void stop() {
        // Removes every pending message 7, however many start() queued.
        this.handler.removeMessages(7);
    }

    /**
     * Any button press cancels the start that is still to come.
     */
    public void onInteraction() {
        stop();
    }
}
