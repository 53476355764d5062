// Stand-in for the map SDK's MapboxMapOptions: the code only passes it on (no options are read).
package com.mapbox.mapboxsdk.maps;

public class MapboxMapOptions {
}
