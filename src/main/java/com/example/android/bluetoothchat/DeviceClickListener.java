package com.example.android.bluetoothchat;

import android.bluetooth.BluetoothAdapter;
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
    // the MAC address is the last 17 characters of the item text; the "none paired" and
    // "none found" entries hold no address, so a tap on them picks nothing
    String address = info.substring(Math.max(0, info.length() - 17));
    if (BluetoothAdapter.checkBluetoothAddress(address))
      activity.selectDevice(address);
  }
}
