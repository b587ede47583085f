/*
 * Starts the mode 1 session, or opens the device picker when the service is not connected.
 */
package com.example.android.bluetoothchat;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class ModeOneClickListener implements OnClickListener {
  final ChatFragment owner;

  ModeOneClickListener(ChatFragment chat) {
    owner = chat;
  }

  @Override
  public void onClick(View view) {
    owner.interactionTracker.onInteraction();
    if (BluetoothChatService.STATE_CONNECTED != owner.mChatService.getState()) {
      Intent serverIntent = new Intent(owner.getActivity(), DeviceListActivity.class);
      owner.startActivityForResult(serverIntent, ChatFragment.REQUEST_CONNECT_DEVICE_SECURE);
      // ChatHandler reads this after connecting and clicks this button again.
      owner.pendingAction = 1;
    } else {
      // A confirmed clear (1) becomes 2 for this session; anything else, including a stale 2,
      // becomes 0.
      owner.clearRequest = (1 == owner.clearRequest) ? 2 : 0;
      // Stopping the previous session first keeps one session receiving responses.
      if (null != owner.session) {
        owner.session.stop();
        owner.session = null;
      }
      owner.session = new ObdSession(owner, owner.handler, 1);
      owner.session.start();
      // Ends monitoring, so a later loss does not trigger reconnect attempts.
      owner.monitoring = false;
    }
  }
}
