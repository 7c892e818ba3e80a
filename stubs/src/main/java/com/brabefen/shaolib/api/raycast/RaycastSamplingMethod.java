// Stand-in for Shaolib's RaycastSamplingMethod: how far along the segment a raycast looks.
package com.brabefen.shaolib.api.raycast;

public enum RaycastSamplingMethod {
    /** Every block cell on the segment. */
    EXACT,
    /** The trace covers at most maxSteps steps of sparseStep blocks. */
    SPARSE_STEP
}
