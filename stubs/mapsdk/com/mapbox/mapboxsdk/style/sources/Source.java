// Stand-in for the map SDK's style Source: a named data source of a style.
package com.mapbox.mapboxsdk.style.sources;

public class Source {
    private final String id;

    public Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
