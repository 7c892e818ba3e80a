/*
 * Draws scope block entities on the client. For each frame it collects the entity's current and
 * previous view vectors, offset, facing, block-state flags and physics body transform into a
 * ScopeRenderContext. That context goes to the client renderer chosen by the entity's render style
 * id.
 */
package com.brabefen.taov.weapons.content.scope;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.content.scope.client.ScopeClientRenderers;
import com.brabefen.taov.weapons.content.scope.client.ScopeRenderContext;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public final class ScopeRenderer extends SafeBlockEntityRenderer<ScopeBlockEntity> {

    public ScopeRenderer(BlockEntityRendererProvider.Context context) {
        // Default client renderers are registered when the renderer is created, so style lookups
        // have entries before the first frame.
        ScopeClientRenderers.registerDefaults();
    }

    @Override
    protected void renderSafe(
        ScopeBlockEntity blockEntity,
        float partialTicks,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int light,
        int overlay
    ) {
        // Hidden scopes draw nothing at all.
        if (blockEntity.hidden()) {
            return;
        }
        Vector3d offset = blockEntity.renderOffset();
        Optional<PhysicsRenderView> renderView = Optional.empty();
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client level there is no body transform, and the identity fallback below is
        // used.
        if (minecraft.level != null) {
            // The physics body is looked up by the scope's own block position.
            renderView = SynaxisClientPhysics.readRender(minecraft.level, blockEntity.getBlockPos(), partialTicks)
                .filter(PhysicsRenderView::available);
        }
        BlockState state = blockEntity.getBlockState();
        ScopeClientRenderers.resolve(blockEntity.renderStyleId()).render(
            new ScopeRenderContext(
                blockEntity,
                blockEntity.absViewForward().vector(),
                blockEntity.prevAbsViewForward().vector(),
                offset,
                blockEntity.getDirection(),
                state.hasProperty(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE)
                    && state.getValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE),
                state.hasProperty(FullRotationBlock.FLIPPED) && state.getValue(FullRotationBlock.FLIPPED),
                partialTicks,
                renderView.map(PhysicsRenderView::bodyToWorld).orElseGet(Matrix4d::new),
                renderView.map(PhysicsRenderView::bodyId),
                poseStack,
                bufferSource,
                light,
                overlay
            )
        );
    }
}
