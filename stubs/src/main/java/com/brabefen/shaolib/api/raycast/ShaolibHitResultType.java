// Stand-in for Shaolib's ShaolibHitResultType: outcome of a Shaolib raycast.
package com.brabefen.shaolib.api.raycast;

public enum ShaolibHitResultType {
    HIT,
    MISS,
    /** Nothing was hit, but part of the segment could not be read. */
    UNCERTAIN
}
