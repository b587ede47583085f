/*
 * Exercises the Bluetooth link end to end against the car model: auto-start after an idle delay,
 * connecting through the device list, typed commands, and recovery after the link drops or goes
 * quiet. Each test starts from AppCase's fresh activity and waits on what the user would see: the
 * subtitle, toasts and list rows.
 */
package com.example.android.bluetoothchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 2 (auto-start), 3 (connect), 16 (typed command) and 20 (reconnect). */
public class LinkTest extends AppCase {

    void dataOk() {
        until(() -> "connected, data ok".equals(subtitle()));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoStartOpensDeviceListAfterTenSecondsUnlessAButtonIsPressed() {
        // A second activity whose send button is pressed; it must never open the list, while the
        // untouched activity opens it at the ten-second mark.
        MainActivity pressed = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressed.findViewById(R.id.button_send).performClick();
        // Nine seconds of looper time are not enough; one more second brings the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
        assertNull(shadowOf(pressed).getNextStartedActivityForResult());
        pickAdapter(list);
        dataOk();
    }

    @Test
    public void modeButtonOpensDeviceListAndPickedAdapterConnectsAndRunsTheMode() {
        chat.mEcuDiagButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        assertEquals("OBDII\n" + ADDRESS, ((ListView) list.findViewById(R.id.paired_devices)).getAdapter().getItem(0));
        ListView found = list.findViewById(R.id.new_devices);
        // The scan finds nothing, so only the discovery-finished broadcast fills the list, with
        // the single row No devices found.
        list.findViewById(R.id.button_scan).performClick();
        assertEquals(0, found.getCount());
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("No devices found", found.getAdapter().getItem(0));
        shadowOf(found).performItemClick(0);
        // Clicking that row must not close the list, so the request is still open for pickAdapter.
        assertFalse(list.isFinishing());
        pickAdapter(request);
        until(() -> lines().contains("OK: NO ECU DTC"));
        assertEquals("connected to OBDII", subtitle());
        assertEquals("Connected to OBDII", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typedCommandIsSentWithSendOrEnterOnlyWhenConnected() {
        chat.mOutEditText.setText("0105");
        View send = activity.findViewById(R.id.button_send);
        send.performClick();
        idle();
        assertFalse(lines().contains("0105"));
        connectWith(chat.mCvtDiagButton);
        until(() -> lines().contains("OK: NO CVT DTC"));
        send.performClick();
        until(() -> lines().contains("OBDII:  41 05 82"));
        assertTrue(car.commands.contains("0105"));
        assertTrue(lines().contains("CVTz50:  0105\r\n"));
        chat.mOutEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        chat.mOutEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Enter ends the command as Send does, so the adapter answers it a second time.
        until(() -> lines().split("CVTz50:  0105\r\nOBDII:  41 05 82", -1).length == 3);
    }

    @Test
    public void lostLinkIsRetriedAfterTwoTicksAndCollectionResumes() {
        connectWith(chat.mCvtParamsButton);
        dataOk();
        // Polling is stopped first, so no new poll runs while the link drops.
        chat.session.poller.stop();
        car.drop();
        until(() -> "not connected".equals(subtitle()));
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        assertTrue(lines().endsWith("Bluetooth connection lost\n"));
        // Message 6 sent while the car is still dropped must not add a reconnect row.
        chat.handler.handleMessage(chat.handler.obtainMessage(6));
        assertFalse(lines().contains("Reconnecting"));
        StringBuilder seen = new StringBuilder();
        // The observer keeps every intermediate list, so the restored row is found even if later
        // rows change the list.
        chat.resultLines.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                seen.append(lines());
            }
        });
        car.restore();
        // After the restore, the same message adds a reconnect row naming the device.
        chat.handler.handleMessage(chat.handler.obtainMessage(6));
        assertTrue(lines().endsWith("Reconnecting to " + ADDRESS + "\n"));
        dataOk();
        assertTrue(seen.toString().contains("Bluetooth connection restored, continue data collection\nCVTz50:   ATZ"));
    }

    @Test
    public void thirtySilentTicksWhileDataStreamsMakeTheServiceReconnect() {
        connectWith(chat.mCvtParamsButton);
        dataOk();
        for (int i = 0; i < 30; i++)
            chat.session.tick();
        assertNotEquals(3, chat.mChatService.getState());
        until(() -> "not connected".equals(subtitle()));
        // The car was never dropped in this test; data flows again once the app reconnects.
        car.restore();
        dataOk();
    }
}
