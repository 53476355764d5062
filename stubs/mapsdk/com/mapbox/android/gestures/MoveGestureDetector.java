// Stand-in for the gestures library's MoveGestureDetector: threshold, pointer count and interruption of a pan.
package com.mapbox.android.gestures;

public class MoveGestureDetector {
    private float moveThreshold;
    private int pointersCount;
    private boolean interrupted;

    public float getMoveThreshold() {
        return moveThreshold;
    }

    public void setMoveThreshold(float moveThreshold) {
        this.moveThreshold = moveThreshold;
    }

    public int getPointersCount() {
        return pointersCount;
    }

    /** Set by the map view at the start of a pan. */
    public void setPointersCount(int pointersCount) {
        this.pointersCount = pointersCount;
        this.interrupted = false;
    }

    public void interrupt() {
        interrupted = true;
    }

    public boolean isInterrupted() {
        return interrupted;
    }
}
