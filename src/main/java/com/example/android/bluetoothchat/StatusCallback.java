/*
 * Single-method callback that hands an int status to its implementer.
 */
package com.example.android.bluetoothchat;

public interface StatusCallback {
  void onStatus(int status);
}
