/*
 * Lets a handler report a measured or maximum-range distance and check whether one was reported.
 */
package com.brabefen.taov.core.seatoptics.range;

public interface PlayerFindDistanceResponder {
    boolean measured(double distanceMeters);

    boolean maximum(double maximumMeters);

    boolean completed();
}
