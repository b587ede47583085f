/*
 * Sends the text of the edit_text_out field, with a carriage return added, through the fragment.
 */
package com.example.android.bluetoothchat;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

class SendClickListener implements OnClickListener {
  final ChatFragment owner;
  SendClickListener(ChatFragment chat) {
    owner = chat;
  }

  @Override
  public void onClick(View view) {
    owner.interactionTracker.onInteraction();
    // The field is made focusable in touch mode again before sending.
    owner.mOutEditText.setFocusableInTouchMode(true);
    View v = owner.getView();
    // getView is null when the fragment has no view; nothing is sent then.
    if (null != v) {
      String message = ((TextView)v.findViewById(R.id.edit_text_out)).getText().toString();
      message = message + '\r';
      owner.sendMessage(message);
    }
  }

}
