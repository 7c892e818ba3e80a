// Stand-in for Minecraft's BlockEntityRenderer: draws one kind of block entity each frame (into buffers that draw nothing here).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay);

    /** Blocks from the camera within which the block entity is drawn. */
    default int getViewDistance() {
        return 64;
    }

    default boolean shouldRenderOffScreen(T blockEntity) {
        return false;
    }

    /** The box culled against the view; the block's own cell by default. */
    default AABB getRenderBoundingBox(T blockEntity) {
        return new AABB(blockEntity.getBlockPos());
    }
}
