package com.example.android.bluetoothchat;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class ReconnectConfirmListener implements OnClickListener {
  final ChatFragment owner;

  ReconnectConfirmListener(ChatFragment chat) {
    owner = chat;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Only the positive button sets the clear request; any button dismisses the dialog.
    if (DialogInterface.BUTTON_POSITIVE == which) {
      owner.clearRequest = 1;
      owner.mEngineBrakeButton.performClick();
    }
    dialog.dismiss();
  }
}
