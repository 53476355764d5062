// Stand-in for the GPX parser library: reads the tracks, routes and waypoints of a GPX file.
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Point;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;

public class GPXParser {
    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        Gpx gpx = new Gpx();
        Track track = null;
        TrackSegment segment = null;
        Route route = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = localName(parser.getName());
            if (event == XmlPullParser.START_TAG) {
                switch (name) {
                    case "trk":
                        track = new Track();
                        gpx.getTracks().add(track);
                        break;
                    case "trkseg":
                        segment = new TrackSegment();
                        if (track != null) {
                            track.getTrackSegments().add(segment);
                        }
                        break;
                    case "rte":
                        route = new Route();
                        gpx.getRoutes().add(route);
                        break;
                    case "trkpt":
                        addPoint(parser, segment != null ? segment.getTrackPoints() : null);
                        break;
                    case "rtept":
                        addPoint(parser, route != null ? route.getRoutePoints() : null);
                        break;
                    case "wpt":
                        addPoint(parser, gpx.getWayPoints());
                        break;
                    default:
                        break;
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (name.equals("trk")) {
                    track = null;
                } else if (name.equals("trkseg")) {
                    segment = null;
                } else if (name.equals("rte")) {
                    route = null;
                }
            }
        }
        return gpx;
    }

    /**
     * Only lat and lon are read here; the library's parser also reads each point's elevation and
     * time, which this stub's Point does not hold.
     */
    private static void addPoint(XmlPullParser parser, List<Point> points) {
        String lat = parser.getAttributeValue(null, "lat");
        String lon = parser.getAttributeValue(null, "lon");
        if (points != null && lat != null && lon != null) {
            points.add(new Point(Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim())));
        }
    }

    private static String localName(String name) {
        return name == null ? "" : name.substring(name.indexOf(':') + 1);
    }
}
