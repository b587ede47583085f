/*
 * Hosts the chat, gauge and chart fragments, links the gauge fragment into the chat fragment as
 * its data view, and owns a text-to-speech engine for the activity's lifetime. It also answers the
 * chat fragment's callbacks: a voice flag, a dark-theme toggle kept in shared preferences and
 * applied when the activity is recreated, and a stop that fires the freeze menu item.
 */
package com.example.android.bluetoothchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Window;

/**
 * The launcher activity: the chat list and buttons, the data panel and the chart.
 */
public class MainActivity extends FragmentActivity implements ChatFragmentListener, Stoppable {

    TextToSpeech textToSpeech;
    boolean speechEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the content view is created.
        if (getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE).getBoolean("cvtz50DarkTheme", false)) {
            setTheme(android.R.style.Theme_Holo);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentManager fragmentManager = getSupportFragmentManager();
        ChatFragment chatFragment;
        GaugeFragment gaugeFragment;
        // On a recreation the fragment manager restores the three fragments itself, so adding them
        // again would stack duplicates; they are looked up by container id instead.
        if (null == savedInstanceState) {
            chatFragment = new ChatFragment();
            gaugeFragment = new GaugeFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.chat_fragment, chatFragment)
                    .add(R.id.gauge_fragment, gaugeFragment)
                    .add(R.id.chart_fragment, new ChartFragment())
                    .commit();
            // Created now, so ChatFragment can close the activity before it starts.
            fragmentManager.executePendingTransactions();
        } else {
            chatFragment = (ChatFragment) fragmentManager.findFragmentById(R.id.chat_fragment);
            gaugeFragment = (GaugeFragment) fragmentManager.findFragmentById(R.id.gauge_fragment);
        }
        // Set on both paths because restored fragments are new instances that do not carry this
        // link.
        chatFragment.dataView = gaugeFragment;
        textToSpeech = new TextToSpeech(this, new TtsInitListener(this));
    }

    @Override
    protected void onDestroy() {
        textToSpeech.shutdown();
        super.onDestroy();
    }

    @Override
    public void setVoiceNotifications(boolean enabled) {
        speechEnabled = enabled;
    }

    @Override
    public void switchTheme() {
        SharedPreferences preferences = getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        boolean dark = !preferences.getBoolean("cvtz50DarkTheme", false);
        // commit() writes synchronously, so the onCreate that recreate() triggers already reads
        // the new value and sets the matching theme.
        preferences.edit().putBoolean("cvtz50DarkTheme", dark).commit();
        recreate();
    }

    /**
     * A click on the chart freezes the data monitor through the menu's freeze item.
     */
    @Override
    public void stop() {
        // Runs the freeze item's action as if the user had chosen it from the options menu.
        getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.freeze_data_monitor, 0);
    }
}
