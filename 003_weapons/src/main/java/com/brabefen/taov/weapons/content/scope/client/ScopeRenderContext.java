/*
 * Carries everything a scope style renderer gets for one draw: the block entity, the current and
 * previous view-forward vectors, the placement offset and orientation flags, the partial tick, the
 * body-to-world matrix with an optional physics body id, and the pose stack, buffers, light and
 * overlay to draw with.
 */
package com.brabefen.taov.weapons.content.scope.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.weapons.content.scope.ScopeBlockEntity;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;

import org.joml.Matrix4dc;
import org.joml.Vector3dc;

public record ScopeRenderContext(
        ScopeBlockEntity blockEntity,
        Vector3dc absViewForward,
        Vector3dc prevAbsViewForward,
        Vector3dc offset,
        Direction direction,
        boolean axisAlongFirst,
        boolean flipped,
        float partialTick,
        Matrix4dc bodyToWorld,
        Optional<BodyId> bodyId,
        PoseStack poseStack,
        MultiBufferSource buffers,
        int light,
        int overlay
) {
}
