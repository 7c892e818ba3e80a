// Stand-in for Catnip's SuperByteBuffer: a cached model with per-draw transforms, light and overlay; rendering draws nothing.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

public class SuperByteBuffer {
    private final PartialModel model;
    private final BlockState state;

    public SuperByteBuffer(PartialModel model, BlockState state) {
        this.model = model;
        this.state = state;
    }

    /**
     * Ignores its arguments, as do light, overlay and both rotations; Catnip applies them at the
     * next renderInto.
     */
    public SuperByteBuffer translate(double x, double y, double z) {
        return this;
    }

    public SuperByteBuffer rotateCentered(float radians, Direction axis) {
        return this;
    }

    public SuperByteBuffer rotateCentered(Quaternionf rotation) {
        return this;
    }

    public SuperByteBuffer light(int light) {
        return this;
    }

    public SuperByteBuffer overlay(int overlay) {
        return this;
    }

    public void renderInto(PoseStack poseStack, VertexConsumer consumer) {
    }
}
