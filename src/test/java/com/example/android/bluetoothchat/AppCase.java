/*
 * Base for the Robolectric tests: before each test it grants the app's permissions, mounts
 * external storage, bonds one named device to an enabled adapter, wraps that device in an
 * Elm327Car and starts MainActivity, keeping the activity and its chat fragment in fields. Helpers
 * drive the app from there: until polls the main looper against wall-clock time, connectWith and
 * pickAdapter walk through the device list, and lines and subtitle read what the user sees.
 */
package com.example.android.bluetoothchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.example.car.Elm327Car;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Starts the app as a user does: Bluetooth on, the car's ELM327 adapter paired. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String ADDRESS = "00:11:22:33:44:55";
    BluetoothDevice device;
    Elm327Car car;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ChatFragment chat;

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Mounted storage lets the app write the log files that MonitorTest reads back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("OBDII");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Only this device is bonded, so it is row 0 of the device list's paired section, the row
        // pickAdapter clicks.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        car = new Elm327Car(device);
        // setup() takes the activity through create, start and resume, so the fragments exist when
        // the next line looks them up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        chat = (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
    }

    @After
    public void closeApp() {
        // A test may already have destroyed the activity; a second destroy is only run on a live
        // one.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs queued main-thread work; the short sleep gives background threads time
            // to post theirs.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked again after the loop so a condition met right at the deadline still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Presses a mode button while not connected, picks the adapter in the device list, waits for the link. */
    void connectWith(Button button) {
        button.performClick();
        pickAdapter(shadowOf(activity).getNextStartedActivityForResult());
        until(() -> 3 == chat.mChatService.getState());
    }

    /** Does the user's part in the device list the app opened: picks the paired adapter. */
    void pickAdapter(ShadowActivity.IntentForResult request) {
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        shadowOf(paired).performItemClick(0);
        // Hands the list's result code and intent to the main activity as if the list had
        // finished, which is what starts the connection.
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** The list's lines, one per row. */
    String lines() {
        StringBuilder text = new StringBuilder();
        // Each row gets a trailing newline, so tests can anchor a match on the end of a row.
        for (int i = 0; i < chat.resultLines.getCount(); i++)
            text.append(chat.resultLines.getItem(i)).append('\n');
        return text.toString();
    }

    String subtitle() {
        // String.valueOf turns a missing subtitle into the text null instead of failing.
        return String.valueOf(activity.getActionBar().getSubtitle());
    }
}
