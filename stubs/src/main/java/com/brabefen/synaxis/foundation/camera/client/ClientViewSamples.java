// Stand-in for Synaxis' ClientViewSamples: samples an entity's view angles for the camera.
package com.brabefen.synaxis.foundation.camera.client;

import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;

import net.minecraft.world.entity.Entity;

public final class ClientViewSamples {
    private ClientViewSamples() {
    }

    /** The entity's current angles; the stand-in keeps no previous angles to interpolate from. */
    public static ViewPoseResolver.CapturedViewInput nominal(Entity entity, float partialTick, ViewRotationMode mode) {
        return new ViewPoseResolver.CapturedViewInput(mode, entity.getYRot(), entity.getXRot());
    }
}
