/*
 * Sends the typed text when the keyboard's Enter is used in the message field.
 */
package com.example.android.bluetoothchat;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

class EditorActionListener implements OnEditorActionListener {
  final ChatFragment owner;

  EditorActionListener(ChatFragment chat) {
    owner = chat;
  }

  @Override
  public boolean onEditorAction(TextView view, int actionId,
      KeyEvent event) {
    // IME_NULL with ACTION_UP reacts to the key's release only, so one Enter press sends once
    // instead of on both down and up.
    if (actionId == EditorInfo.IME_NULL
        && event.getAction() == KeyEvent.ACTION_UP) {
      String message = view.getText().toString();
      // A carriage return ends each command, as the send button's path also does.
      owner.sendMessage(message + '\r');
    }
    // Every editor action is consumed.
    return true;
  }
}
