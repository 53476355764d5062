// Stand-in for the navigation SDK UI: sets up Android's TextToSpeech in the route's voice language.
package com.mapbox.services.android.navigation.ui.v5.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class SpeechPlayerProvider {
    private final TextToSpeech textToSpeech;

    /** voiceLanguageSupported would pick a voice service; here every language goes to TextToSpeech. */
    public SpeechPlayerProvider(Context context, String language, boolean voiceLanguageSupported) {
        final Locale locale = language != null && !language.isEmpty() ? Locale.forLanguageTag(language) : Locale.getDefault();
        final TextToSpeech[] holder = new TextToSpeech[1];
        holder[0] = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {
                holder[0].setLanguage(locale);
            }
        });
        textToSpeech = holder[0];
    }

    TextToSpeech textToSpeech() {
        return textToSpeech;
    }
}
