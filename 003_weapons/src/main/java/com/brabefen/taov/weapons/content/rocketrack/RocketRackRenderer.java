/*
 * Draws a loaded rack's payload on the client as a single block, moved half a unit back from the
 * rack's front, and skips drawing whenever the block entity reports air.
 */
package com.brabefen.taov.weapons.content.rocketrack;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public class RocketRackRenderer extends SafeBlockEntityRenderer<RocketRackBlockEntity> {
    /**
     * The dispatcher is looked up once, when the renderer is created.
     */
    private final BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();

    public RocketRackRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
        RocketRackBlockEntity blockEntity,
        float partialTicks,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int light,
        int overlay
    ) {
        BlockState payload = blockEntity.renderedPayloadState();
        if (payload.isAir()) {
            return;
        }

        // JOML's mul with a destination leaves frontLocal() unchanged; a front of (0,0,1) gives an
        // offset of (0,0,-0.5).
        Vector3d offset = blockEntity.frontLocal().mul(-0.5D, new Vector3d());
        poseStack.pushPose();
        poseStack.translate(offset.x(), offset.y(), offset.z());
        // The packed light passed in is used, but the block is drawn with no overlay texture
        // instead of the overlay argument.
        blockRenderer.renderSingleBlock(payload, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
