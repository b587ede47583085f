/*
 * Starts the mode 4 session, or opens the device picker when the service is not connected.
 */
package com.example.android.bluetoothchat;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class ModeFourClickListener implements OnClickListener {
  final ChatFragment owner;

  ModeFourClickListener(ChatFragment chat) {
    owner = chat;
  }

  @Override
  public void onClick(View view) {
    owner.interactionTracker.onInteraction();
    if (BluetoothChatService.STATE_CONNECTED != owner.mChatService.getState()) {
      Intent serverIntent = new Intent(owner.getActivity(), DeviceListActivity.class);
      owner.startActivityForResult(serverIntent, ChatFragment.REQUEST_CONNECT_DEVICE_SECURE);
      // ChatHandler reads this after connecting and clicks this button again.
      owner.pendingAction = 4;
    } else {
      // A confirmed clear (1) becomes 2 for this run; any other value, for example 2 left from an
      // earlier run, becomes 0.
      owner.clearRequest = (1 == owner.clearRequest) ? 2 : 0;
      // The old session is stopped first, so only the new one receives replies and ticks.
      if (null != owner.session) {
        owner.session.stop();
        owner.session = null;
      }
      owner.session = new ObdSession(owner, owner.handler, 4);
      owner.session.start();
      // Clearing monitoring stops automatic reconnect and the resume-on-reconnect in ChatHandler.
      owner.monitoring = false;
    }
  }
}
