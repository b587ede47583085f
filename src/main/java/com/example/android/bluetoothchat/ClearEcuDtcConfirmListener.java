/*
 * Handles "Yes" for clearing ECU trouble codes. It sets clearRequest to 1 before clicking the ECU
 * diagnostics button, which reads it.
 */
package com.example.android.bluetoothchat;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class ClearEcuDtcConfirmListener implements OnClickListener {
  final ClearEcuDtcLongClickListener owner;
  ClearEcuDtcConfirmListener(ClearEcuDtcLongClickListener listener) {
    owner = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.owner.clearRequest = 1;
    owner.owner.mEcuDiagButton.performClick();
  }
}
