// Stand-in for the navigation SDK UI: speaks announcements through Android's TextToSpeech.
package com.mapbox.services.android.navigation.ui.v5.voice;

import android.speech.tts.TextToSpeech;

public class NavigationSpeechPlayer {
    private final SpeechPlayerProvider provider;

    public NavigationSpeechPlayer(SpeechPlayerProvider provider) {
        this.provider = provider;
    }

    /** A new announcement replaces the one being spoken. */
    public void play(SpeechAnnouncement announcement) {
        if (announcement == null || announcement.announcement() == null) {
            return;
        }
        provider.textToSpeech().speak(announcement.announcement(), TextToSpeech.QUEUE_FLUSH, null, "navigation");
    }

    public void onDestroy() {
        provider.textToSpeech().stop();
        provider.textToSpeech().shutdown();
    }
}
