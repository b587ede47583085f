package com.example.android.bluetoothchat;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.Set;

/**
 * The device picker, in a dialog: paired devices on top, a scan's finds below. A tap on one
 * closes it and hands that device's address back to ChatFragment.
 */
public class DeviceListActivity extends Activity {

    // Key of the picked address in the result
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter bluetoothAdapter;

    // Newly discovered devices; DeviceDiscoveryReceiver fills it
    ArrayAdapter<String> newDevicesAdapter;

    private DeviceDiscoveryReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView(). It enables the title-bar progress that doDiscovery()
        // shows.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_device_list);

        // CANCELED unless the user picks a device
        setResult(Activity.RESULT_CANCELED);

        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new ScanButtonListener(this));

        // One adapter for paired devices, one for newly discovered ones
        ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<>(this, R.layout.device_name);
        newDevicesAdapter = new ArrayAdapter<>(this, R.layout.device_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(new DeviceClickListener(this));

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(new DeviceClickListener(this));

        // Found devices and the end of discovery
        receiver = new DeviceDiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered here and unregistered in onDestroy(), so the two must stay paired.
        registerReceiver(receiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Paired devices as "name\naddress"
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                // Each row is the name and the address on two lines.
                pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            // With nothing paired, the list shows a single text row instead of a device.
            pairedDevicesAdapter.add(getResources().getText(R.string.none_paired).toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) {
            // Discovery belongs to the adapter rather than this activity, so it is stopped when
            // the activity closes.
            bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(receiver);
    }

    /**
     * Shows the progress and the second list's title, then scans afresh.
     */
    void doDiscovery() {
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // A scan that runs is cancelled first
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // The scan runs in the background. Finds and the end of discovery reach
        // DeviceDiscoveryReceiver.
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Returns the picked device's address with RESULT_OK and closes the list.
     */
    void selectDevice(String address) {
        // Stopped before returning, because discovery slows down the connection that follows.
        bluetoothAdapter.cancelDiscovery();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
