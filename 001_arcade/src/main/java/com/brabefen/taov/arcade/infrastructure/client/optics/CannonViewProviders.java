/*
 * Static entry point that sends every request to one fallback provider. That provider takes the
 * body named by the binding, places the view at the centre of the binding's target block, and
 * points it along the binding's fallback direction. Both the point and the direction start in the
 * body's model space and are transformed into world space with the body's interpolated render
 * transform.
 */
package com.brabefen.taov.arcade.infrastructure.client.optics;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundSeatViewBindingHeartbeatPayload;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public final class CannonViewProviders {
    /**
     * One stateless instance, shared by every call.
     */
    private static final CannonViewProvider FALLBACK = new FallbackCannonViewProvider();

    private CannonViewProviders() {
    }

    @NotNull
    public static Optional<CannonViewSample> sample(
            Minecraft minecraft,
            ClientboundSeatViewBindingHeartbeatPayload binding,
            float partialTick
    ) {
        return FALLBACK.sample(minecraft, binding, partialTick);
    }

    private static final class FallbackCannonViewProvider implements CannonViewProvider {
        @Override
        @NotNull
        public Optional<CannonViewSample> sample(
                Minecraft minecraft,
                ClientboundSeatViewBindingHeartbeatPayload binding,
                float partialTick
        ) {
            // A missing client, level or binding gives an empty result instead of an exception.
            if (minecraft == null || minecraft.level == null || binding == null) {
                return Optional.empty();
            }
            // A render view that is not available is treated the same as no view at all.
            PhysicsRenderView providerView = SynaxisClientPhysics
                    .readRender(new BodyId(minecraft.level.dimension(), binding.providerBodyId()), partialTick)
                    .filter(PhysicsRenderView::available)
                    .orElse(null);
            if (providerView == null) {
                return Optional.empty();
            }
            BlockPos providerPos = binding.providerTargetPos();
            // Adding 0.5 on each axis centres the point in the block, so target block (3, 4, 5)
            // gives model origin (3.5, 4.5, 5.5).
            Vector3d modelOrigin = new Vector3d(
                    providerPos.getX() + 0.5,
                    providerPos.getY() + 0.5,
                    providerPos.getZ() + 0.5
            );
            Direction fallback = binding.fallbackDirection();
            // The direction's unit step vector; for example, NORTH gives (0, 0, -1).
            Vector3d modelForward = new Vector3d(fallback.getStepX(), fallback.getStepY(), fallback.getStepZ());
            // The origin is transformed as a point, so it receives the body's world position.
            Vector3d originWorld = providerView.modelToWorldPosition(modelOrigin, new Vector3d());
            // The forward vector goes through transformDirection rather than a point transform, so
            // the body's world translation does not move it.
            Vector3d forwardWorld = providerView.modelToWorld().transformDirection(modelForward, new Vector3d());
            // The flag is set to true because this sample comes from the fallback path. The
            // constructor normalises the forward vector.
            return Optional.of(new CannonViewSample(
                    new Vec3(originWorld.x(), originWorld.y(), originWorld.z()),
                    new Vec3(forwardWorld.x(), forwardWorld.y(), forwardWorld.z()),
                    true
            ));
        }
    }
}
