// Stand-in for the gestures library's AndroidGesturesManager: holds the map view's move detector.
package com.mapbox.android.gestures;

public class AndroidGesturesManager {
    private final MoveGestureDetector moveGestureDetector = new MoveGestureDetector();

    public MoveGestureDetector getMoveGestureDetector() {
        return moveGestureDetector;
    }
}
