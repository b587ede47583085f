/*
 * Turns the messages sent to the chat fragment into screen updates, log lines and calls on the
 * running session. Case 1 carries a connection state in arg1, cases 2 and 3 carry read and written
 * data, cases 4 and 5 carry a Bundle, and cases 6 and 7 drive the session and data collection. The
 * fields it touches on the fragment (connectionLost, reconnectTicks, monitoring, pendingAction,
 * session, resultLines) are also read and set by the button listeners.
 */
package com.example.android.bluetoothchat;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class ChatHandler extends Handler {
  final ChatFragment owner;

  ChatHandler(ChatFragment chat) {
    owner = chat;
  }

  @Override
  public void handleMessage(Message msg) {
    // The activity may be null while the fragment is detached; only the toasts need it, so the
    // state updates below still happen.
    android.support.v4.app.FragmentActivity activity = owner.getActivity();
    switch (msg.what) {
    case 1:
      switch (msg.arg1) {
      case BluetoothChatService.STATE_CONNECTED:
        owner.setStatus(owner.getString(R.string.title_connected_to, owner.connectedDeviceName));
        owner.connectionLost = false;
        // Starting at 18 means that, after a loss during collection, the first retry comes on the
        // second tick (19, then 20); later retries come every 20 ticks because the counter is
        // reset to 0.
        owner.reconnectTicks = 18;
        // The output is cleared on each connect, so the restore notice added below is the first
        // line.
        owner.resultLines.clear();
        // Clicking the params button starts a new mode 3 session, which resumes collection on the
        // new link.
        if (true == owner.monitoring) {
          owner.mCvtParamsButton.performClick();          
          owner.resultLines.add("Bluetooth connection restored, continue data collection");
        }
        // run the action that was requested before the connection existed
        if (0 != owner.pendingAction) {
          // The action is read and zeroed before the click, so a later reconnect does not replay
          // it. Each value matches the one a button's listener stores when it finds no connection.
          int action = owner.pendingAction;
          owner.pendingAction = 0;
          if (1 == action) {
            owner.mCvtDiagButton.performClick();
          } else if (4 == action) {
            owner.mEcuDiagButton.performClick();
          } else if (2 == action) {
            owner.mCvtDeteriorationButton.performClick();          
          } else if (3 == action) {
            owner.mCvtParamsButton.performClick();
          } else if (5 == action) {
            owner.mEngineBrakeButton.performClick();
          }
        }
        break;
      case BluetoothChatService.STATE_CONNECTING:
        owner.setStatus(R.string.title_connecting);
        break;
      case BluetoothChatService.STATE_LISTEN:
      case BluetoothChatService.STATE_NONE:
        owner.setStatus(R.string.title_not_connected);
        break;
      }
      break;
    case 3:
      // Written bytes are turned back into text with the platform default charset.
      byte[] writeBuf = (byte[]) msg.obj; 
      String writeMessage = new String(writeBuf);
      // While dataReceived is true, traffic is neither logged nor shown, but replies are still
      // passed to the session below.
      if (!owner.dataReceived) {
        ChatFragment.writeLog(1, "> " + writeMessage, owner.loggingToFile);
        owner.resultLines.add("CVTz50:  " + writeMessage);
      }
      break;
    case 2:
      String readMessage = (String) msg.obj;
      if (!owner.dataReceived) {
        owner.resultLines.add(owner.connectedDeviceName + ":  " + readMessage);
        ChatFragment.writeLog(1, "< " + readMessage, owner.loggingToFile);
      }
      if (null != owner.session) {
        owner.session.onResponse(readMessage);
      }
      break;
    case 4:
      // Later connected-status lines and read-line prefixes use this stored name.
      owner.connectedDeviceName = msg.getData().getString("device_name");
      if (null != activity) {
        Toast.makeText(activity, "Connected to "
            + owner.connectedDeviceName, Toast.LENGTH_SHORT).show();
      }
      break;
    case 5:
      if (null != activity) {
        Toast.makeText(activity,
                msg.getData().getString("toast"),
                Toast.LENGTH_SHORT).show();
      }
      // Loss is detected by matching the exact toast text; changing that text disables
      // reconnection. It is marked even while no activity shows the toast.
      if (0 == msg.getData().getString("toast").
                              compareTo("Device connection was lost")) {
        owner.resultLines.add("Bluetooth connection lost");
        owner.connectionLost = true;
      }
      break;
    case 6:
      // Each tick is passed to the session if one exists, whatever the connection state.
      if (null != owner.session) {
        owner.session.tick();
      }
      // while collecting after a lost connection, retry when the tick counter reaches 20
      if(true == owner.connectionLost && true == owner.monitoring) {
        owner.reconnectTicks++;
      
        if(20 == owner.reconnectTicks) {
          owner.resultLines.add("Reconnecting to " + owner.address);
          owner.connectToDevice(null, true);
          owner.reconnectTicks = 0;
        }
      }
      break;
    case 7:
      // Restarts mode 3 collection, the same way a reconnect does while monitoring.
      owner.mCvtParamsButton.performClick();
      break;
    }
  }
}
