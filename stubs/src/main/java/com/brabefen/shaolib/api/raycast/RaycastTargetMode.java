// Stand-in for Shaolib's RaycastTargetMode: which blocks a raycast may stop at.
package com.brabefen.shaolib.api.raycast;

public enum RaycastTargetMode {
    WORLD_ONLY,
    BODY_ONLY,
    WORLD_AND_BODY
}
