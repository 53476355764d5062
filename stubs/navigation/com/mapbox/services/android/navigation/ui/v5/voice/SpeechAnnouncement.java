// Stand-in for the navigation SDK UI: a text to be spoken.
package com.mapbox.services.android.navigation.ui.v5.voice;

public class SpeechAnnouncement {
    private String announcement;

    public static Builder builder() {
        return new Builder();
    }

    public String announcement() {
        return announcement;
    }

    public static class Builder {
        private final SpeechAnnouncement speechAnnouncement = new SpeechAnnouncement();

        public Builder announcement(String announcement) {
            speechAnnouncement.announcement = announcement;
            return this;
        }

        /**
         * Gives the builder's own mutable instance; the SDK's builder makes a new immutable one.
         */
        public SpeechAnnouncement build() {
            return speechAnnouncement;
        }
    }
}
