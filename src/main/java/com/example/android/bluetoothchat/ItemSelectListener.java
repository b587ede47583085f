/*
 * Stores the index of the item chosen in the list dialog as the fragment's engineBrake value.
 */
package com.example.android.bluetoothchat;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class ItemSelectListener implements OnClickListener {
  final ChatFragment owner;
  ItemSelectListener(ChatFragment chat) {
    owner = chat;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.engineBrake = which;
  }
}
