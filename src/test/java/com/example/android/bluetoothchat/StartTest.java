/*
 * Checks with Robolectric how MainActivity starts: the welcome lines and data panel, closing when
 * the device has no Bluetooth, the request to turn Bluetooth on, the voice notifications toggle
 * and the theme switch. Most tests act on the inherited activity and controller. The open helper
 * builds a second activity through its full setup, which shows that a choice saved in the shared
 * preferences holds on the next start. The answer and switchTheme helpers run the main looper
 * after acting, so the work they post has finished before the asserts.
 */
package com.example.android.bluetoothchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 (start), 18 (voice notifications) and 19 (switch theme). */
public class StartTest extends AppCase {
    /**
     * The last welcome line: it must end the shown lines, and it is item 2 of resultLines once
     * Bluetooth is accepted.
     */
    static final String WAIT = "Data Monitor will be started in 10 seconds. Press any button to cancel.";

    MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fails unless the next activity started for a result is the Bluetooth enable request, then
     * hands it the given result code and idles the looper so the result is handled.
     */
    void answer(MainActivity a, int result) {
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(a).receiveResult(request.intent, result, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The raw colorBackground word of the current theme, compared only to tell the two themes
     * apart.
     */
    int background(Activity a) {
        TypedValue value = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    void switchTheme() {
        shadowOf(activity).clickMenuItem(R.id.switch_theme);
        shadowOf(Looper.getMainLooper()).idle();
        // Rereads the field from the controller after the looper runs, so later asserts use the
        // instance the controller now holds, not the one clicked.
        activity = controller.get();
    }

    @Test
    public void opensWithWelcomeLinesDataPanelAndChart() {
        assertTrue(lines().startsWith("CVTz50 for Nissan Murano Z51."));
        assertTrue(lines().endsWith(WAIT + "\n"));
        assertEquals("not connected", subtitle());
        assertNotNull(activity.findViewById(R.id.gaugeTable));
        assertNotNull(activity.findViewById(R.id.textViewChartTitle));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.chart)).getChildCount());
    }

    @Test
    public void closesWithoutBluetoothAdapter() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs, and the toast and finishing state are checked straight after it.
        MainActivity none = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void asksToTurnBluetoothOnThenLeavesIfRefusedOrSetsUpIfAccepted() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity refused = open();
        answer(refused, Activity.RESULT_CANCELED);
        assertEquals("Bluetooth was not enabled. Leaving.", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        MainActivity accepted = open();
        ChatFragment f = (ChatFragment) accepted.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
        // resultLines is still null before the request is answered, so the chat lines are set up
        // only after Bluetooth is accepted.
        assertNull(f.resultLines);
        answer(accepted, Activity.RESULT_OK);
        assertEquals(WAIT, f.resultLines.getItem(2));
        assertFalse(accepted.isFinishing());
    }

    @Test
    public void voiceNotificationsToggleIsKeptAndSaysStartWhenSpeechIsReady() {
        // Speech being ready says nothing while the toggle is off; after it is saved, a fresh
        // activity says start only once its own engine reports ready.
        shadowOf(activity.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(shadowOf(activity.textToSpeech).getLastSpokenText());
        shadowOf(activity).clickMenuItem(R.id.enable_voice_notifications);
        assertTrue(activity.getSharedPreferences("cvtz50settings", 0).getBoolean("cvtz50EnableVoiceNotifications", false));
        TextToSpeech speech = open().textToSpeech;
        assertNull(shadowOf(speech).getLastSpokenText());
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("start", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void switchThemeGivesTheOtherThemeAndKeepsIt() {
        int light = background(activity);
        switchTheme();
        int dark = background(activity);
        assertNotEquals(light, dark);
        assertTrue(activity.getSharedPreferences("cvtz50settings", 0).getBoolean("cvtz50DarkTheme", false));
        // A fresh activity reads the saved flag and starts dark; a second switch restores the
        // first background.
        assertEquals(dark, background(open()));
        switchTheme();
        assertEquals(light, background(activity));
    }
}
