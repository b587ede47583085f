/*
 * Starts the mode 5 session, or opens the device picker when the service is not connected.
 */
package com.example.android.bluetoothchat;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

class ModeFiveClickListener implements OnClickListener {
  final ChatFragment owner;

  ModeFiveClickListener(ChatFragment chat) {
    owner = chat;
  }

  @Override
  public void onClick(View view) {
    owner.interactionTracker.onInteraction();
    if (BluetoothChatService.STATE_CONNECTED != owner.mChatService.getState()) {
      Intent serverIntent = new Intent(owner.getActivity(), DeviceListActivity.class);
      owner.startActivityForResult(serverIntent, ChatFragment.REQUEST_CONNECT_DEVICE_SECURE);
      // Remembered so ChatHandler clicks this button again once the connection is made.
      owner.pendingAction = 5;
    } else {
      // A request of 1, as set by the engine brake dialog, becomes 2 for this run.
      owner.clearRequest = (1 == owner.clearRequest) ? 2 : 0;
      // The old session is stopped first, so replies and ticks go to one session only.
      if (null != owner.session) {
        owner.session.stop();
        owner.session = null;
      }
      // Unlike modes 1, 2 and 4, this does not change monitoring, so reconnect handling stays as
      // it was.
      owner.session = new ObdSession(owner, owner.handler, 5);
      owner.session.start();
    }
  }
}
