/*
 * Draws the gun block entity each frame in two passes. The first pass draws its ammo chain through
 * AmmoChainRenderUtil. The second draws the barrel partial model turned to the block's FACING,
 * moved 1.5 times along the block entity's front vector, and spun about that facing axis. The spin
 * angle is interpolated with partialTicks.
 */
package com.brabefen.taov.weapons.content.gun;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.taov.weapons.registry.TaovWeaponPartialModels;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3d;

public class GunRenderer extends SafeBlockEntityRenderer<GunBlockEntity> {

    public GunRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(GunBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay) {
        // The chain pass gets its own pushed and popped pose, so any transforms it applies do not
        // carry into the barrel pass below.
        poseStack.pushPose();
        AmmoChainRenderUtil.renderChain(blockEntity.clientChain(), poseStack, bufferSource, light, overlay);
        poseStack.popPose();

        VertexConsumer solid = bufferSource.getBuffer(RenderType.solid());
        BlockState state = blockEntity.getBlockState();
        SuperByteBuffer barrel = CachedBuffers.partialFacing(TaovWeaponPartialModels.GUN_BARREL, state);
        // mul with a destination writes the scaled vector into a fresh Vector3d, so the block
        // entity's own front vector stays unscaled.
        Vector3d offset = blockEntity.frontLocal().mul(1.5, new Vector3d());
        Direction facing = state.getValue(BlockStateProperties.FACING);
        // The barrel angle is converted from degrees to radians by AngleHelper.rad before rotating
        // about the facing axis.
        barrel
                .translate(offset.x(), offset.y(), offset.z())
                .rotateCentered(AngleHelper.rad((float) blockEntity.clientBarrelAngle(partialTicks)), facing)
                .light(light)
                .overlay(overlay)
                .renderInto(poseStack, solid);
    }
}
