// Stand-in for Synaxis' ExternalCameraHook: supplies the camera pose for a player seated in a control chair.
package com.brabefen.synaxis.compat.cameras;

import com.brabefen.synaxis.api.controlchair.ControlChairInputManager;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.client.CameraRenderPose;
import com.brabefen.synaxis.foundation.camera.client.ClientViewSamples;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ExternalCameraHook {
    private ExternalCameraHook() {
    }

    /** Empty unless the entity is the local player in a chair accepting input. */
    public static Optional<CameraRenderPose> externalCameraProvider(
        Entity entity,
        float partialTick,
        Vec3 currentPosition,
        boolean detached,
        boolean thirdPersonReverse
    ) {
        return ControlChairInputManager.clientSnapshot()
            .filter(snapshot -> snapshot.acceptingInput() && snapshot.playerId().equals(entity.getUUID()))
            .map(snapshot -> {
                ViewPoseResolver.CapturedViewInput input = ClientViewSamples.nominal(entity, partialTick, snapshot.viewMode());
                return CameraRenderPose.fromView(
                    currentPosition, input.mode(), input.yaw(), input.pitch(),
                    SynaxisClientPhysics.readSelfRender(entity.level(), snapshot.chairPos().pos(), partialTick),
                    true, detached, thirdPersonReverse, 4.0
                );
            });
    }
}
