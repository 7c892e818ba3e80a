/*
 * Draws the machine gun's barrels. For each of the block entity's parallel barrels it takes the
 * cached barrel partial model turned to the block's facing, moves it by that barrel's render
 * offset, and renders it into the solid layer with the block's light and overlay.
 */
package com.brabefen.taov.weapons.content.machinegun;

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

import org.joml.Vector3d;

public class MachineGunRenderer extends SafeBlockEntityRenderer<MachineGunBlockEntity> {

    /**
     * Nothing is kept from the context; every value the renderer needs is read from the block
     * entity at render time.
     */
    public MachineGunRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(MachineGunBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay) {
        VertexConsumer vb = bufferSource.getBuffer(RenderType.solid());
        BlockState state = blockEntity.getBlockState();
        int parallelCount = blockEntity.parallelCount();
        // A parallel count of zero or less draws no barrels, and each index asks renderOffset for
        // its own position.
        for(int idx = 0; idx < parallelCount; idx++) {
            SuperByteBuffer barrel = CachedBuffers.partialFacing(TaovWeaponPartialModels.MACHINE_GUN_BARREL, state);
            Vector3d offset = blockEntity.renderOffset(idx);
            barrel.translate(offset.x(), offset.y(), offset.z())
                    .light(light).overlay(overlay)
                    .renderInto(poseStack, vb);
        }

    }

}
