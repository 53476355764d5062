// Stand-in for the navigation SDK: a banner instruction that came due.
package com.mapbox.services.android.navigation.v5.milestone;

import com.mapbox.services.android.navigation.v5.models.BannerInstructions;

public class BannerInstructionMilestone extends Milestone {
    private final BannerInstructions bannerInstructions;

    public BannerInstructionMilestone(BannerInstructions bannerInstructions) {
        this.bannerInstructions = bannerInstructions;
    }

    public BannerInstructions getBannerInstructions() {
        return bannerInstructions;
    }
}
