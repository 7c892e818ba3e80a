/*
 * Draws the rack's loaded payload as a single block model pushed half a block back from the front
 * face. `renderedPayloadState` supplies both the model and its facing, and air means nothing is
 * drawn.
 */
package com.brabefen.taov.weapons.content.hellfire;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class HellFireRackRenderer extends SafeBlockEntityRenderer<HellFireRackBlockEntity> {

    /**
     * The context is not needed, because block models come from the client's block renderer at
     * draw time.
     */
    public HellFireRackRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(
            HellFireRackBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        BlockState payloadState = blockEntity.renderedPayloadState();
        // Air is the block entity's signal for an empty slot.
        if (payloadState.isAir()) {
            return;
        }

        // Shift the payload half a block back from the rack's front face
        Vec3 offset = new Vec3(
                blockEntity.frontLocal().x(),
                blockEntity.frontLocal().y(),
                blockEntity.frontLocal().z()
        ).scale(-0.5);

        // Push and pop keep the translation confined to this payload draw.
        poseStack.pushPose();
        poseStack.translate(offset.x, offset.y, offset.z);
        // Uses the incoming light but `NO_OVERLAY` in place of the incoming overlay.
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                payloadState,
                poseStack,
                buffer,
                light,
                OverlayTexture.NO_OVERLAY
        );
        poseStack.popPose();
    }

}
