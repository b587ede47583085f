package com.example.android.bluetoothchat;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

class DeviceClickListener implements OnItemClickListener {
  final DeviceListActivity activity;

  DeviceClickListener(DeviceListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView av, View v, int position, long id) {
    String info = ((TextView) v).getText().toString();
    // the MAC address is the last 17 characters of the item text
    String address = info.substring(info.length() - 17);
    activity.selectDevice(address);
  }
}
