package com.example.android.bluetoothchat;

/**
 * Implemented by the activity that hosts ChatFragment, for the menu choices the activity handles.
 */
public interface ChatFragmentListener {
    /**
     * True turns voice notifications on, false turns them off.
     */
    void setVoiceNotifications(boolean enabled);

    void switchTheme();
}
