// Stand-in for the gestures library's StandardScaleGestureDetector: the code only receives it in listener calls.
package com.mapbox.android.gestures;

public class StandardScaleGestureDetector {
}
