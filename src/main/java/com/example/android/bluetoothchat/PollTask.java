package com.example.android.bluetoothchat;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer thread
 * Posts a timer message to the handler once per second
 */

final class PollTask extends TimerTask {
    final ChatFragment activity;

    // Timers
    Timer timer = null;

    // Handler receiving the timer messages
    Handler handler;

    /**
     * The timer is created here but runs nothing until start().
     */
    public PollTask(ChatFragment activity, Handler handler) {
        super();
        this.activity = activity;
        this.timer = new Timer();
        this.handler = handler;
    }
    public void start() {

        // Starts at once and repeats every 1000 ms.
        this.timer.scheduleAtFixedRate(this, 0, 1000);
    }

    public void stop() {
        // After cancel(), this Timer cannot be rescheduled.
        if (null != this.timer)
            this.timer.cancel();
    }

    @Override
    public void run() {
        // Message code 6 is the tick signal posted to the handler.
        this.handler.sendMessage(this.handler.obtainMessage(6));
    }
}
