// Stand-in for the navigation SDK: writes a distance for display, in metres rounded to the increment or in km.
package com.mapbox.services.android.navigation.v5.utils;

import android.content.Context;

import java.util.Locale;

public class DistanceFormatter {
    private final Locale locale;
    private final int roundingIncrement;

    /** Only metric units are written; unitType is taken for the caller's form. */
    public DistanceFormatter(Context context, String language, String unitType, int roundingIncrement) {
        this.locale = language != null ? Locale.forLanguageTag(language) : Locale.getDefault();
        this.roundingIncrement = Math.max(1, roundingIncrement);
    }

    public String formatDistance(double meters) {
        if (meters < 1000) {
            long rounded = Math.round(meters / roundingIncrement) * roundingIncrement;
            return String.format(locale, "%d m", rounded);
        }
        return meters < 10000 ? String.format(locale, "%.1f km", meters / 1000) : String.format(locale, "%d km", Math.round(meters / 1000));
    }
}
