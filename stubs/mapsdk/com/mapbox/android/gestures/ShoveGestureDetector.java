// Stand-in for the gestures library's ShoveGestureDetector: the code only receives it in listener calls.
package com.mapbox.android.gestures;

public class ShoveGestureDetector {
}
