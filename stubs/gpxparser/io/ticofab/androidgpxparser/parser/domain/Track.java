// Stand-in for the GPX parser library: a track (trk) and its segments.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class Track {
    private final List<TrackSegment> trackSegments = new ArrayList<>();

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
