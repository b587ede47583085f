/*
 * Sets up text-to-speech once the engine reports its init result: English language, faster speech,
 * and a spoken "start" when speech is enabled. A failed init is only logged.
 */
package com.example.android.bluetoothchat;

import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;

import com.example.android.common.logger.Log;

import java.util.Locale;

class TtsInitListener implements OnInitListener {
    final MainActivity activity;
    TtsInitListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onInit(int status) {
        if (TextToSpeech.SUCCESS == status) {
            int result = activity.textToSpeech.setLanguage(new Locale("en"));
            // A missing or unsupported language is only logged, and setup carries on.
            if (TextToSpeech.LANG_MISSING_DATA == result || TextToSpeech.LANG_NOT_SUPPORTED == result) {
                Log.error("TTS", "language is not supported");
            }
            // 1.0 is normal speed, so 1.3 speaks 30% faster.
            activity.textToSpeech.setSpeechRate(1.3f);
            if (activity.speechEnabled) {
                // QUEUE_FLUSH drops anything already queued before speaking.
                activity.textToSpeech.speak("start", TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
          Log.error("TTS", "Error");
        }
    }

}
