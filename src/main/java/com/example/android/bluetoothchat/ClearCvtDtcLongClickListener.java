/*
 * Long-pressing asks for confirmation before clearing CVT trouble codes; only "Yes" goes on,
 * through ClearCvtDtcConfirmListener.
 */
package com.example.android.bluetoothchat;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnLongClickListener;

class ClearCvtDtcLongClickListener implements OnLongClickListener {
  final ChatFragment owner;

  ClearCvtDtcLongClickListener(ChatFragment chat) {
    owner = chat;
  }

  @Override
  public boolean onLongClick(View v) {
    owner.interactionTracker.onInteraction();
    // Reset first, so that "No" or dismissing the dialog leaves no clear request behind.
    owner.clearRequest = 0;
    new AlertDialog.Builder(v.getContext()).setTitle(
        "Clear CVT DTC").setMessage(
            "Are you sure you want to clear CVT DTC?").setIcon(
                android.R.drawable.ic_dialog_alert).setPositiveButton(
                    "Yes", new ClearCvtDtcConfirmListener(this)).setNegativeButton("No",
                        null).show();
            // Returning true consumes the long press, so the view's normal click does not also
            // fire.
            return true;
  }
}
