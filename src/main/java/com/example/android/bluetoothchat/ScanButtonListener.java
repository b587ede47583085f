/*
 * Starts a device scan and hides the button, so a scan cannot be started again from it.
 */
package com.example.android.bluetoothchat;

import android.view.View;
import android.view.View.OnClickListener;

class ScanButtonListener implements OnClickListener {
  final DeviceListActivity activity;

  ScanButtonListener(DeviceListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.doDiscovery();
    v.setVisibility(View.GONE);
  }
}
