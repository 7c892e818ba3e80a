/*
 * A body's world position and model bounds for rendering. Each of the three components is
 * required, and a null throws NullPointerException naming that field.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record ClientBodyRenderView(
        UUID bodyId,
        Vec3 positionWorld,
        ClientModelAabb modelBounds
) {
    public ClientBodyRenderView {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(positionWorld, "positionWorld");
        Objects.requireNonNull(modelBounds, "modelBounds");
    }
}
