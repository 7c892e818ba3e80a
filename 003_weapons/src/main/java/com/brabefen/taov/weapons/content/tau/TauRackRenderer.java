/*
 * Draws the rack's loaded-missile model on the client whenever the rack reports a payload.
 */
package com.brabefen.taov.weapons.content.tau;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.taov.weapons.registry.TaovWeaponPartialModels;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

public class TauRackRenderer extends SafeBlockEntityRenderer<TauRackBlockEntity> {

    public TauRackRenderer(BlockEntityRendererProvider.Context context) {

    }

    @Override
    protected void renderSafe(
            TauRackBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay
    ) {
        // Used only to test whether the slot holds something: the drawn model is always
        // TAU_ON_RACK, whatever the payload is.
        BlockState payloadState = blockEntity.renderedPayloadState();
        if (payloadState.isAir()) {
            return;
        }
        VertexConsumer solid = bufferSource.getBuffer(RenderType.solid());
        // The partial model is oriented from the rack's own block state, not from the payload
        // state.
        SuperByteBuffer tau = CachedBuffers.partialFacing(TaovWeaponPartialModels.TAU_ON_RACK, blockEntity.getBlockState());
        tau.light(light)
                .overlay(overlay)
                .renderInto(poseStack, solid);
    }

}
