/*
 * Handles the "Yes" button of the clear-CVT-DTC dialog. It sets clearRequest to 1 before clicking
 * the CVT diagnostics button, so the click can see the request.
 */
package com.example.android.bluetoothchat;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class ClearCvtDtcConfirmListener implements OnClickListener {
  final ClearCvtDtcLongClickListener owner;

  ClearCvtDtcConfirmListener(ClearCvtDtcLongClickListener listener) {
    owner = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    owner.owner.clearRequest = 1;
    owner.owner.mCvtDiagButton.performClick();
  }
}
