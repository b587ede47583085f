/*
 * Declares one stop operation that implementing classes must provide.
 */
package com.example.android.bluetoothchat;

public interface Stoppable {
    void stop();
}
