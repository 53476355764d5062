// Stand-in for the navigation SDK UI: a plain banner with the next instruction's text and the distance to it.
package com.mapbox.services.android.navigation.ui.v5.instruction;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.services.android.navigation.v5.milestone.BannerInstructionMilestone;
import com.mapbox.services.android.navigation.v5.milestone.Milestone;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.services.android.navigation.v5.utils.DistanceFormatter;

import eu.midetec.android.R;

/**
 * Shows only the primary text and the step distance; the SDK's view also shows a maneuver icon,
 * secondary and sub banners, and a list of coming instructions.
 */
public class InstructionView extends LinearLayout {
    private final TextView distanceText;
    private final TextView primaryText;
    private DistanceFormatter distanceFormatter;

    public InstructionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        LayoutInflater.from(context).inflate(R.layout.nav_instruction_view, this, true);
        distanceText = findViewById(R.id.stepDistanceText);
        primaryText = findViewById(R.id.stepPrimaryText);
    }

    public void setDistanceFormatter(DistanceFormatter distanceFormatter) {
        this.distanceFormatter = distanceFormatter;
    }

    /** This plain banner has no list of coming instructions, so there is nothing to hide. */
    public void hideInstructionList() {
    }

    public void updateDistanceWith(RouteProgress routeProgress) {
        if (routeProgress == null || distanceFormatter == null) {
            return;
        }
        distanceText.setText(distanceFormatter.formatDistance(
                routeProgress.currentLegProgress().currentStepProgress().distanceRemaining()));
    }

    public void updateBannerInstructionsWith(Milestone milestone) {
        if (milestone instanceof BannerInstructionMilestone) {
            BannerInstructionMilestone banner = (BannerInstructionMilestone) milestone;
            if (banner.getBannerInstructions() != null && banner.getBannerInstructions().primary() != null) {
                primaryText.setText(banner.getBannerInstructions().primary().text());
            }
        }
    }
}
