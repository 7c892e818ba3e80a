/*
 * Draws a rocket pod on the client. The tube block is drawn at the pod's origin when the slot
 * holds one, then a small rocket partial model for each rocket state, each moved to a fixed slot
 * in the pod's cross-section. Slot positions come from paired pixel tables projected onto two axes
 * built from the pod's left and front directions.
 */
package com.brabefen.taov.weapons.content.rocketpod;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.taov.weapons.registry.TaovWeaponPartialModels;

import java.util.List;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public class RocketPodRenderer extends SafeBlockEntityRenderer<RocketPodBlockEntity> {

    /**
     * Horizontal slot offsets in pixels, paired by index with OFFSET_Y. Their nine entries cap how
     * many rockets are drawn.
     */
    private static final double[] OFFSET_X = {
            0.0,
            4.25,
            -4.25,
            -3.25,
            3.25,
            -3.25,
            3.25,
            0.0,
            0.0
    };

    private static final double[] OFFSET_Y = {
            0.0,
            0.0,
            0.0,
            3.5,
            3.5,
            -3.5,
            -3.5,
            4.5,
            -4.5
    };

    /**
     * Added to every OFFSET_Y entry, moving all slots by -2.5 pixels. Slot 3, for example, sits at
     * (-3.25, 1.0) pixels, about (-0.203, 0.0625) blocks.
     */
    private static final double OFFSET_Y_BIAS = -2.5;

    private static final double PIXEL = 1.0 / 16.0;

    private final BlockRenderDispatcher blockRenderer;

    public RocketPodRenderer(BlockEntityRendererProvider.Context context) {
        // The context is unused; blocks are drawn with the client's shared block renderer.
        this.blockRenderer = Minecraft.getInstance().getBlockRenderer();
    }

    @Override
    protected void renderSafe(
            RocketPodBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay
    ) {
        BlockState podState = blockEntity.renderedPodState();
        if (!podState.isAir()) {
            blockRenderer.renderSingleBlock(podState, poseStack, bufferSource, light, overlay);
        }

        VertexConsumer solid = bufferSource.getBuffer(RenderType.solid());
        List<BlockState> rockets = blockEntity.renderedRocketStates();
        // Stops at the shorter of the rocket list and the offset table, so rockets beyond nine are
        // not drawn.
        for (int i = 0; i < rockets.size() && i < OFFSET_X.length; i++) {
            // The rocket state's FACING orients the partial model.
            SuperByteBuffer rocket = CachedBuffers.partialFacing(TaovWeaponPartialModels.SMALL_ROCKET, rockets.get(i));
            Vector3d offset = rocketOffset(blockEntity, i);
            rocket.translate(offset.x(), offset.y(), offset.z())
                    .light(light)
                    .overlay(overlay)
                    .renderInto(poseStack, solid);
        }
    }

    private static Vector3d rocketOffset(RocketPodBlockEntity blockEntity, int index) {
        Vector3d direction = blockEntity.frontLocal();
        Vector3d yAxis = blockEntity.leftLocal();
        // The first axis is left × front. When that cross product is near zero, or left itself is,
        // the pod's up axis stands in.
        Vector3d xAxis = yAxis.cross(direction, new Vector3d());
        if (xAxis.lengthSquared() < 1.0e-8) {
            xAxis = blockEntity.upLocal();
        } else {
            xAxis.normalize();
        }
        if (yAxis.lengthSquared() < 1.0e-8) {
            yAxis = blockEntity.upLocal();
        } else {
            yAxis.normalize();
        }
        return xAxis.mul(OFFSET_X[index] * PIXEL, new Vector3d())
                .add(yAxis.mul((OFFSET_Y[index] + OFFSET_Y_BIAS) * PIXEL, new Vector3d()));
    }
}
