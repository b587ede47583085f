/*
 * Starts the mode 3 session, or opens the device picker when the service is not connected.
 * ChatHandler also clicks this button to resume collection.
 */
package com.example.android.bluetoothchat;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class ModeThreeClickListener implements OnClickListener {
  final ChatFragment owner;

  ModeThreeClickListener(ChatFragment chat) {
    owner = chat;
  }

  @Override
  public void onClick(View view) {
    owner.interactionTracker.onInteraction();
    if (BluetoothChatService.STATE_CONNECTED != owner.mChatService.getState()) {
      Intent serverIntent = new Intent(owner.getActivity(), DeviceListActivity.class);
      owner.startActivityForResult(serverIntent, ChatFragment.REQUEST_CONNECT_DEVICE_SECURE);
      // Stored so ChatHandler runs this button after the connection is made.
      owner.pendingAction = 3;
    } else {
      // This mode never carries a clear request; stopRequested is also reset, so the new session
      // begins unstopped.
      owner.clearRequest = 0;
      owner.stopRequested = false;
      // Stop the current session first, so only one session gets replies and ticks.
      if (null != owner.session) {
        owner.session.stop();
        owner.session = null;
      }
      owner.session = new ObdSession(owner, owner.handler, 3);
      owner.session.start();
    }
  }
}
