// Stand-in for Synaxis' ViewRotationMode: whether a seated view turns with the body or stays in world axes.
package com.brabefen.synaxis.foundation.camera;

public enum ViewRotationMode {
    /** Yaw and pitch are taken in the body's frame. */
    FOLLOW_BODY,
    /** Yaw and pitch are taken in the world frame. */
    ABSOLUTE
}
