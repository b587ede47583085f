/*
 * Handles "Yes" in the clear-deterioration dialog. It sets clearRequest to 1 and then clicks the
 * deterioration button, whose listener reads that value when it starts its run.
 */
package com.example.android.bluetoothchat;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class ClearCvtfDeteriorationConfirmListener implements OnClickListener {
  final ClearCvtfDeteriorationLongClickListener owner;

  ClearCvtfDeteriorationConfirmListener(ClearCvtfDeteriorationLongClickListener listener) {
    owner = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.owner.clearRequest = 1;
    owner.owner.mCvtDeteriorationButton.performClick();
  }
}
