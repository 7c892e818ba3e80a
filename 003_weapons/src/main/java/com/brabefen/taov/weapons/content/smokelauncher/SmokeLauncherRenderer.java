/*
 * Draws the smoke launcher tube turned toward the block entity's launch direction. The rotation is
 * built as a yaw about the launcher's local up axis, then a pitch about the sideways axis that
 * results, so the tube aims without rolling around its own length. Every direction goes through
 * normalizeOrDefault, which puts a fallback direction in place of a near-zero vector before
 * normalizing.
 */
package com.brabefen.taov.weapons.content.smokelauncher;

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

import org.joml.Quaternionf;
import org.joml.Vector3d;

public class SmokeLauncherRenderer extends SafeBlockEntityRenderer<SmokeLauncherBlockEntity> {
    /**
     * A squared-length threshold below which a vector counts as zero, about 1e-4 in length.
     */
    private static final double DIRECTION_EPSILON = 1.0E-8;

    public SmokeLauncherRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(SmokeLauncherBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer solid = buffer.getBuffer(RenderType.solid());
        BlockState state = be.getBlockState();

        Vector3d aimLocal = be.launchDirectionLocal();
        Quaternionf barrelRotation = rollLockedRotation(be.frontLocal(), be.upLocal(), aimLocal);

        SuperByteBuffer tube = CachedBuffers.partialFacing(TaovWeaponPartialModels.SMOKE_LAUNCHER_TUBE, state);
        Vector3d offset = be.renderOffset();
        ms.pushPose();
        ms.translate(offset.x(), offset.y(), offset.z());
        // After the render offset, the tube is rotated about the block centre: shift by half a
        // block, rotate, shift back.
        ms.translate(0.5, 0.5, 0.5);
        ms.mulPose(barrelRotation);
        ms.translate(-0.5, -0.5, -0.5);
        tube.light(light).overlay(overlay).renderInto(ms, solid);
        ms.popPose();
    }

    private static Quaternionf rollLockedRotation(Vector3d baseForward, Vector3d baseUp, Vector3d targetForward) {
        Vector3d forward = normalizeOrDefault(new Vector3d(baseForward), new Vector3d(0.0, 0.0, 1.0));
        Vector3d up = normalizeOrDefault(new Vector3d(baseUp), new Vector3d(0.0, 1.0, 0.0));
        Vector3d target = normalizeOrDefault(new Vector3d(targetForward), forward);
        // Projects the target onto the plane perpendicular to up; if the target lies along up, yaw
        // keeps the base forward.
        Vector3d targetHorizontal = new Vector3d(target).sub(new Vector3d(up).mul(target.dot(up)));
        if (targetHorizontal.lengthSquared() < DIRECTION_EPSILON) {
            targetHorizontal.set(forward);
        } else {
            targetHorizontal.normalize();
        }

        // Yaw is the signed angle from the base forward to the flattened target around up. For
        // example, forward +Z, up +Y and target +X give a cross product of +Y, so atan2(1, 0) =
        // +π/2.
        double yaw = signedAngle(forward, targetHorizontal, up);
        Quaternionf yawRotation = new Quaternionf()
                .rotateAxis((float) yaw, (float) up.x(), (float) up.y(), (float) up.z());
        // The same yaw is applied to forward with Rodrigues' formula; in the example, +Z turns to
        // +X.
        Vector3d yawedForward = rotateAroundAxis(forward, up, yaw);

        Vector3d pitchAxis = yawedForward.cross(up, new Vector3d());
        // If the yawed forward is parallel to up, the base forward's cross product is tried, and
        // +X is the last resort.
        if (pitchAxis.lengthSquared() < DIRECTION_EPSILON) {
            pitchAxis = forward.cross(up, new Vector3d());
        }
        pitchAxis = normalizeOrDefault(pitchAxis, new Vector3d(1.0, 0.0, 0.0));

        // Pitch is measured around yawedForward × up; in the example that is +X × +Y = +Z, and the
        // pitch toward +X is 0.
        double pitch = signedAngle(yawedForward, target, pitchAxis);
        Quaternionf pitchRotation = new Quaternionf()
                .rotateAxis((float) pitch, (float) pitchAxis.x(), (float) pitchAxis.y(), (float) pitchAxis.z());
        // pitch.mul(yaw) gives pitch·yaw, so vectors are yawed first and pitched second.
        return pitchRotation.mul(yawRotation);
    }

    private static double signedAngle(Vector3d from, Vector3d to, Vector3d axis) {
        Vector3d safeFrom = normalizeOrDefault(new Vector3d(from), new Vector3d(0.0, 0.0, 1.0));
        Vector3d safeTo = normalizeOrDefault(new Vector3d(to), safeFrom);
        Vector3d safeAxis = normalizeOrDefault(new Vector3d(axis), new Vector3d(0.0, 1.0, 0.0));
        Vector3d cross = safeFrom.cross(safeTo, new Vector3d());
        // atan2 of the sine (the cross product projected on the axis) and the cosine (the dot
        // product) gives an angle between -π and π whose sign follows the axis direction.
        return Math.atan2(safeAxis.dot(cross), safeFrom.dot(safeTo));
    }

    private static Vector3d rotateAroundAxis(Vector3d value, Vector3d axis, double angle) {
        Vector3d safeValue = new Vector3d(value);
        Vector3d safeAxis = normalizeOrDefault(new Vector3d(axis), new Vector3d(0.0, 1.0, 0.0));
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

        // The Rodrigues terms: the axis scaled by its projection times (1 - cos), the value scaled
        // by cos, and axis × value scaled by sin.
        Vector3d parallel = new Vector3d(safeAxis).mul(safeAxis.dot(safeValue) * (1.0 - cos));
        Vector3d perpendicular = new Vector3d(safeValue).mul(cos);
        Vector3d cross = new Vector3d(safeAxis).cross(safeValue).mul(sin);

        // The sum is normalized, so the caller always gets a unit vector.
        return normalizeOrDefault(perpendicular.add(cross).add(parallel), safeValue);
    }

    private static Vector3d normalizeOrDefault(Vector3d value, Vector3d fallback) {
        // value is changed in place, which is why callers pass fresh copies; if the fallback is
        // also near zero, +Z is used.
        if (value.lengthSquared() < DIRECTION_EPSILON) {
            value.set(fallback);
        }
        if (value.lengthSquared() < DIRECTION_EPSILON) {
            value.set(0.0, 0.0, 1.0);
        }
        return value.normalize();
    }
}
