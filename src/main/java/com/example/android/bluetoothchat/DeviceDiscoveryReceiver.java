/*
 * Fills the device list while a Bluetooth scan runs and finishes the list when the scan ends.
 * Found devices arrive as ACTION_FOUND broadcasts, and ACTION_DISCOVERY_FINISHED resets the title
 * and progress indicator.
 */
package com.example.android.bluetoothchat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceDiscoveryReceiver extends BroadcastReceiver {
  final DeviceListActivity activity;

  DeviceDiscoveryReceiver(DeviceListActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // Bonded devices are skipped, so this adapter holds only unpaired ones.
      if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
        // Each entry is name, newline, address, so the address is the text's last part.
        activity.newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
      }
    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
      activity.setProgressBarIndeterminateVisibility(false);
      activity.setTitle(R.string.select_device);
      // The placeholder is added only when the scan found nothing, and it carries no address.
      if (activity.newDevicesAdapter.getCount() == 0) {
        CharSequence noDevices = activity.getResources().getText(R.string.none_found);
        activity.newDevicesAdapter.add(noDevices.toString());
      }
    }
  }
}
