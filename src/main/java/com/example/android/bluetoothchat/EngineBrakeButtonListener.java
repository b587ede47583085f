/*
 * Handles the engine brake confirm dialog. A positive answer sets a clear request and clicks the
 * engine brake button; any other answer only closes the dialog.
 */
package com.example.android.bluetoothchat;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class EngineBrakeButtonListener implements OnClickListener {
  final ChatFragment owner;

  EngineBrakeButtonListener(ChatFragment chat) {
    owner = chat;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (DialogInterface.BUTTON_POSITIVE == which) {
      // Set before the click, so the button's listener reads 1 and turns it into 2.
      owner.clearRequest = 1;
      owner.mEngineBrakeButton.performClick();
    }
    dialog.dismiss();
  }
}
