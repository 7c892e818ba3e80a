/*
 * Client renderer that draws the control-seat machine gun barrel turned toward its aim. aimLocal
 * maps the world aim into the block's local frame using the physics render transform when one is
 * available. rollLockedRotation turns that aim into a yaw about the block's up axis followed by a
 * pitch, which adds no roll. The pose is shifted by the block entity's render offset and rotated
 * about the block centre.
 */
package com.brabefen.taov.weapons.content.machinegun;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.weapons.registry.TaovWeaponPartialModels;

import java.util.Optional;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaternionf;
import org.joml.Vector3d;

public class ControlSeatMachineGunRenderer extends SafeBlockEntityRenderer<ControlSeatMachineGunBlockEntity> {
    private static final double DIRECTION_EPSILON = 1e-8;

    public ControlSeatMachineGunRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    protected void renderSafe(
        ControlSeatMachineGunBlockEntity blockEntity,
        float partialTicks,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int light,
        int overlay
    ) {
        VertexConsumer solid = bufferSource.getBuffer(RenderType.solid());
        BlockState state = blockEntity.getBlockState();
        Vector3d aimLocal = aimLocal(blockEntity, partialTicks);
        Quaternionf barrelRotation = rollLockedRotation(
            blockEntity.frontLocal(),
            blockEntity.upLocal(),
            aimLocal
        );
        SuperByteBuffer barrel = CachedBuffers.partialFacing(TaovWeaponPartialModels.AA_MACHINE_GUN_BARREL, state);
        Vector3d offset = blockEntity.renderOffset(0);
        poseStack.pushPose();
        poseStack.translate(offset.x(), offset.y(), offset.z());
        // Moving to the centre before rotating and back afterwards pivots the barrel around the
        // block centre instead of its corner.
        poseStack.translate(0.5, 0.5, 0.5);
        poseStack.mulPose(barrelRotation);
        poseStack.translate(-0.5, -0.5, -0.5);
        barrel.light(light).overlay(overlay).renderInto(poseStack, solid);
        poseStack.popPose();
    }

    /**
     * Without a valid aim, the barrel points along frontLocal, or +Z if that is zero. With a valid
     * aim, the world vector goes through the inverse model-to-world matrix. If there is no client
     * level, no available render view, or the physics read throws, the world vector is used as-is.
     */
    private static Vector3d aimLocal(ControlSeatMachineGunBlockEntity blockEntity, float partialTicks) {
        if (!blockEntity.aimValid()) {
            return normalizeOrDefault(new Vector3d(blockEntity.frontLocal()), new Vector3d(0.0, 0.0, 1.0));
        }
        Vec3 aim = blockEntity.aimAbsForward();
        Vector3d aimWorld = normalizeOrDefault(new Vector3d(aim.x, aim.y, aim.z), new Vector3d(blockEntity.frontLocal()));
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return aimWorld;
        }
        try {
            Optional<PhysicsRenderView> maybeRender = SynaxisClientPhysics.readRender(minecraft.level, blockEntity.getBlockPos(), partialTicks)
                .filter(PhysicsRenderView::available);
            if (maybeRender.isEmpty()) {
                return aimWorld;
            }
            // transformDirection ignores translation, so only the body's rotation and scale affect
            // the direction, and the normalisation below removes the scale.
            Vector3d local = new Matrix4d(maybeRender.orElseThrow().modelToWorld())
                .invert()
                .transformDirection(aimWorld, new Vector3d());
            return normalizeOrDefault(local, new Vector3d(blockEntity.frontLocal()));
        } catch (RuntimeException | LinkageError ignored) {
            return aimWorld;
        }
    }

    /**
     * Projects the target onto the plane normal to up. Yaw is the signed angle from forward to
     * that projection around up. Pitch is the signed angle from the yawed forward to the target
     * around yawedForward × up. pitch.mul(yaw) applies yaw first. Example: forward +Z, up +Y and
     * target +X give a yaw of +90° and a pitch of 0.
     */
    private static Quaternionf rollLockedRotation(Vector3d baseForward, Vector3d baseUp, Vector3d targetForward) {
        Vector3d forward = normalizeOrDefault(new Vector3d(baseForward), new Vector3d(0.0, 0.0, 1.0));
        Vector3d up = normalizeOrDefault(new Vector3d(baseUp), new Vector3d(0.0, 1.0, 0.0));
        Vector3d target = normalizeOrDefault(new Vector3d(targetForward), forward);
        Vector3d targetHorizontal = new Vector3d(target).sub(new Vector3d(up).mul(target.dot(up)));
        // A target along up has no horizontal part. Yaw then becomes zero and the whole turn goes
        // into pitch.
        if (targetHorizontal.lengthSquared() < DIRECTION_EPSILON) {
            targetHorizontal.set(forward);
        } else {
            targetHorizontal.normalize();
        }
        double yaw = signedAngle(forward, targetHorizontal, up);
        Quaternionf yawRotation = new Quaternionf().rotateAxis((float) yaw, (float) up.x(), (float) up.y(), (float) up.z());
        Vector3d yawedForward = rotateAroundAxis(forward, up, yaw);
        Vector3d pitchAxis = yawedForward.cross(up, new Vector3d());
        // When forward is parallel to up, both cross products vanish and normalizeOrDefault falls
        // back to +X.
        if (pitchAxis.lengthSquared() < DIRECTION_EPSILON) {
            pitchAxis = forward.cross(up, new Vector3d());
        }
        pitchAxis = normalizeOrDefault(pitchAxis, new Vector3d(1.0, 0.0, 0.0));
        double pitch = signedAngle(yawedForward, target, pitchAxis);
        Quaternionf pitchRotation = new Quaternionf().rotateAxis((float) pitch, (float) pitchAxis.x(), (float) pitchAxis.y(), (float) pitchAxis.z());
        return pitchRotation.mul(yawRotation);
    }

    /**
     * atan2 of the cross product's component along axis against the dot product gives an angle in
     * [-π, π], positive by the right-hand rule around axis.
     */
    private static double signedAngle(Vector3d from, Vector3d to, Vector3d axis) {
        Vector3d safeFrom = normalizeOrDefault(new Vector3d(from), new Vector3d(0.0, 0.0, 1.0));
        Vector3d safeTo = normalizeOrDefault(new Vector3d(to), safeFrom);
        Vector3d safeAxis = normalizeOrDefault(new Vector3d(axis), new Vector3d(0.0, 1.0, 0.0));
        Vector3d cross = safeFrom.cross(safeTo, new Vector3d());
        return Math.atan2(safeAxis.dot(cross), safeFrom.dot(safeTo));
    }

    /**
     * Rodrigues rotation: v·cos + (k × v)·sin + k(k·v)(1 − cos), with unit axis k. The result is
     * normalised.
     */
    private static Vector3d rotateAroundAxis(Vector3d value, Vector3d axis, double angle) {
        Vector3d safeValue = new Vector3d(value);
        Vector3d safeAxis = normalizeOrDefault(new Vector3d(axis), new Vector3d(0.0, 1.0, 0.0));
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vector3d parallel = new Vector3d(safeAxis).mul(safeAxis.dot(safeValue) * (1.0 - cos));
        Vector3d perpendicular = new Vector3d(safeValue).mul(cos);
        Vector3d cross = new Vector3d(safeAxis).cross(safeValue).mul(sin);
        return normalizeOrDefault(perpendicular.add(cross).add(parallel), safeValue);
    }

    /**
     * Normalises value in place and returns it. A near-zero value takes the fallback, and +Z if
     * the fallback is also near zero, so the result is always a unit vector. Callers pass copies
     * because the argument is overwritten.
     */
    private static Vector3d normalizeOrDefault(Vector3d value, Vector3d fallback) {
        if (value.lengthSquared() < DIRECTION_EPSILON) {
            value.set(fallback);
        }
        if (value.lengthSquared() < DIRECTION_EPSILON) {
            value.set(0.0, 0.0, 1.0);
        }
        return value.normalize();
    }
}
