// Stand-in for the GPX parser library: a track segment (trkseg) and its points.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class TrackSegment {
    private final List<Point> trackPoints = new ArrayList<>();

    public List<Point> getTrackPoints() {
        return trackPoints;
    }
}
