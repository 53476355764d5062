// Stand-in for the navigation SDK: the text line of a banner instruction.
package com.mapbox.services.android.navigation.v5.models;

public class BannerText {
    private String text;

    public BannerText(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }
}
