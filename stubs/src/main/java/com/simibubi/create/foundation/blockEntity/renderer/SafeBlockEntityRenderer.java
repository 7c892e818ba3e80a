// Stand-in for Create's SafeBlockEntityRenderer: a block entity renderer that skips invalid block entities before renderSafe; draws nothing itself.
package com.simibubi.create.foundation.blockEntity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class SafeBlockEntityRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    @Override
    public final void render(T blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay) {
        // Create's checks for no level or an air block state instead of isRemoved.
        if (blockEntity.getLevel() != null && !blockEntity.isRemoved()) {
            renderSafe(blockEntity, partialTicks, poseStack, bufferSource, light, overlay);
        }
    }

    protected abstract void renderSafe(T blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay);
}
