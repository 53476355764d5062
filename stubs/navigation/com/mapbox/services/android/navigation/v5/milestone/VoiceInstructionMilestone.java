// Stand-in for the navigation SDK: a spoken instruction that came due.
package com.mapbox.services.android.navigation.v5.milestone;

public class VoiceInstructionMilestone extends Milestone {
    private final String announcement;

    public VoiceInstructionMilestone(String announcement) {
        this.announcement = announcement;
    }

    public String getAnnouncement() {
        return announcement;
    }
}
