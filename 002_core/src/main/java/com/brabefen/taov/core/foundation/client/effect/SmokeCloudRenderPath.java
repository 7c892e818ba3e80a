/*
 * Names the two smoke cloud render paths; toggled() returns the other one.
 */
package com.brabefen.taov.core.foundation.client.effect;

public enum SmokeCloudRenderPath {
    VOLUMETRIC,
    VOXEL;

    public SmokeCloudRenderPath toggled() {
        return this == VOLUMETRIC ? VOXEL : VOLUMETRIC;
    }
}
