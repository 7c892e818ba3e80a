/*
 * Models an immutable oriented box made of a world-space center, a unit rotation from local to
 * world, and non-negative half extents along the local axes. The constructor sanitizes every
 * input. A null, non-finite or near-zero rotation becomes the identity, any other rotation is
 * normalized, and negative extents are raised to zero. Point queries map world points into the
 * local frame by subtracting the center and inverse-rotating. There they compare or clamp against
 * the extents axis by axis, then map back. Getters copy into a caller-supplied dest, so the
 * private fields are never handed out.
 */
package com.brabefen.taov.core.math.geometry;

import com.brabefen.taov.core.math.TaovVectors;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;

/**
 * 带姿态的三维有向包围盒。
 *
 * <p>盒子的局部坐标系由 rotationLocalToWorld 决定，halfExtentsLocal 描述局部轴向半尺寸。
 * 该类型保存不可变状态，读取方法需要显式提供输出对象，避免隐藏分配。</p>
 */
public final class OrientedBox3d implements OrientedBox3dc {

    /**
     * Used both as the minimum squared quaternion length and as the containment tolerance.
     */
    private static final double EPSILON = 1.0e-9;
    /**
     * Shared instance built from all-null inputs; no method writes the fields, so it can be shared
     * freely.
     */
    public static final OrientedBox3d EMPTY = new OrientedBox3d();

    private final Vector3d centerWorld;
    private final Quaterniond rotationLocalToWorld;
    private final Vector3d halfExtentsLocal;

    /**
     * 创建零中心、单位姿态和零半尺寸的有向包围盒。
     */
    public OrientedBox3d() {
        this(null, null, null);
    }

    /**
     * 复制一个只读有向包围盒视图。
     *
     * @param source 源包围盒，允许为 {@code null}
     */
    public OrientedBox3d(@Nullable OrientedBox3dc source) {
        // Reads through the interface getters, which allocate copies, and the result is sanitized
        // again.
        this(
                source == null ? null : source.centerWorld(),
                source == null ? null : source.rotationLocalToWorld(),
                source == null ? null : source.halfExtentsLocal()
        );
    }

    /**
     * 创建有向包围盒。
     *
     * @param centerWorld 世界坐标中心
     * @param rotationLocalToWorld 局部到世界的四元数旋转
     * @param halfExtentsLocal 局部坐标轴向半尺寸
     */
    public OrientedBox3d(
            @Nullable Vector3dc centerWorld,
            @Nullable Quaterniondc rotationLocalToWorld,
            @Nullable Vector3dc halfExtentsLocal
    ) {
        this.centerWorld = TaovVectors.copyFiniteOrZero(centerWorld);
        this.rotationLocalToWorld = sanitizeRotation(rotationLocalToWorld);
        this.halfExtentsLocal = sanitizeHalfExtents(halfExtentsLocal);
    }

    /**
     * 创建有向包围盒。
     *
     * @param centerWorld 世界坐标中心
     * @param rotationLocalToWorld 局部到世界的四元数旋转
     * @param halfExtentsLocal 局部坐标轴向半尺寸
     * @return 新有向包围盒
     */
    public static @NotNull OrientedBox3d of(
            @Nullable Vector3dc centerWorld,
            @Nullable Quaterniondc rotationLocalToWorld,
            @Nullable Vector3dc halfExtentsLocal
    ) {
        return new OrientedBox3d(centerWorld, rotationLocalToWorld, halfExtentsLocal);
    }

    @Override
    public @NotNull Vector3d centerWorld(@NotNull Vector3d dest) {
        return Objects.requireNonNull(dest, "dest").set(centerWorld);
    }

    @Override
    public @NotNull Quaterniond rotationLocalToWorld(@NotNull Quaterniond dest) {
        return Objects.requireNonNull(dest, "dest").set(rotationLocalToWorld);
    }

    @Override
    public @NotNull Vector3d halfExtentsLocal(@NotNull Vector3d dest) {
        return Objects.requireNonNull(dest, "dest").set(halfExtentsLocal);
    }

    @Override
    public @NotNull Vector3d axisXWorld(@NotNull Vector3d dest) {
        // Rotating the unit X axis gives the box's local X direction in world space; it stays unit
        // length because the rotation is normalized.
        return rotationLocalToWorld.transform(1.0, 0.0, 0.0, Objects.requireNonNull(dest, "dest"));
    }

    @Override
    public @NotNull Vector3d axisYWorld(@NotNull Vector3d dest) {
        return rotationLocalToWorld.transform(0.0, 1.0, 0.0, Objects.requireNonNull(dest, "dest"));
    }

    @Override
    public @NotNull Vector3d axisZWorld(@NotNull Vector3d dest) {
        return rotationLocalToWorld.transform(0.0, 0.0, 1.0, Objects.requireNonNull(dest, "dest"));
    }

    @Override
    public @NotNull Vector3d localToWorld(@Nullable Vector3dc local, @NotNull Vector3d dest) {
        Vector3d result = Objects.requireNonNull(dest, "dest");
        result.set(TaovVectors.copyFiniteOrZero(local));
        // Rotating before adding the center makes the rotation pivot on the box center.
        rotationLocalToWorld.transform(result);
        return result.add(centerWorld);
    }

    @Override
    public @NotNull Vector3d worldToLocal(@Nullable Vector3dc world, @NotNull Vector3d dest) {
        Vector3d result = Objects.requireNonNull(dest, "dest");
        // The inverse runs in the opposite order, first subtracting the center and then
        // inverse-rotating; transformInverseUnit depends on the rotation being normalized.
        result.set(TaovVectors.copyFiniteOrZero(world)).sub(centerWorld);
        return rotationLocalToWorld.transformInverseUnit(result);
    }

    @Override
    public @NotNull AABBd toAabbWorld(@NotNull AABBd dest) {
        AABBd result = Objects.requireNonNull(dest, "dest");
        // Starting from an inverted empty box lets the first union set real bounds. For example, a
        // box with half extents 1 rotated 45° about Y spans x ±1.414.
        result.minX = Double.POSITIVE_INFINITY;
        result.minY = Double.POSITIVE_INFINITY;
        result.minZ = Double.POSITIVE_INFINITY;
        result.maxX = Double.NEGATIVE_INFINITY;
        result.maxY = Double.NEGATIVE_INFINITY;
        result.maxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            Vector3d corner = cornerWorld(i, new Vector3d());
            result.union(corner);
        }
        return result;
    }

    @Override
    public @NotNull Vector3d cornerWorld(int index, @NotNull Vector3d dest) {
        // Only the low three bits are read, so index 5 (binary 101) gives +x, -y, +z, and index 8
        // gives the same corner as 0.
        double localX = ((index & 1) == 0) ? -halfExtentsLocal.x : halfExtentsLocal.x;
        double localY = ((index & 2) == 0) ? -halfExtentsLocal.y : halfExtentsLocal.y;
        double localZ = ((index & 4) == 0) ? -halfExtentsLocal.z : halfExtentsLocal.z;
        return localToWorld(Objects.requireNonNull(dest, "dest").set(localX, localY, localZ), dest);
    }

    @Override
    public @NotNull Vector3d closestPointWorld(@Nullable Vector3dc pointWorld, @NotNull Vector3d dest) {
        // In the local frame the box is axis-aligned, so clamping each axis separately yields the
        // nearest point. With extents (1,1,1), local (3, 0.5, -2) becomes (1, 0.5, -1).
        Vector3d local = worldToLocal(pointWorld, new Vector3d());
        local.x = clamp(local.x, -halfExtentsLocal.x, halfExtentsLocal.x);
        local.y = clamp(local.y, -halfExtentsLocal.y, halfExtentsLocal.y);
        local.z = clamp(local.z, -halfExtentsLocal.z, halfExtentsLocal.z);
        return localToWorld(local, Objects.requireNonNull(dest, "dest"));
    }

    @Override
    public boolean containsWorld(@Nullable Vector3dc pointWorld) {
        Vector3d local = worldToLocal(pointWorld, new Vector3d());
        // The EPSILON slack counts points up to 1e-9 past a face as inside, absorbing rounding
        // from the world-to-local transform.
        return Math.abs(local.x) <= halfExtentsLocal.x + EPSILON
                && Math.abs(local.y) <= halfExtentsLocal.y + EPSILON
                && Math.abs(local.z) <= halfExtentsLocal.z + EPSILON;
    }

    @Override
    public double distanceSquaredToPoint(@Nullable Vector3dc pointWorld) {
        // The same sanitized point feeds both the closest-point query and the distance, so a point
        // inside yields roughly 0.
        Vector3d point = TaovVectors.copyFiniteOrZero(pointWorld);
        Vector3d closest = closestPointWorld(point, new Vector3d());
        return point.distanceSquared(closest);
    }

    @Override
    public @NotNull Matrix4d localToWorldMatrix(@NotNull Matrix4d dest) {
        // Builds translation times rotation only; the half extents are not encoded in the matrix.
        return Objects.requireNonNull(dest, "dest").translationRotate(centerWorld, rotationLocalToWorld);
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (value instanceof OrientedBox3d other) {
            // Compares components exactly, so q and -q, which describe the same rotation, compare
            // unequal.
            return centerWorld.equals(other.centerWorld)
                    && rotationLocalToWorld.equals(other.rotationLocalToWorld)
                    && halfExtentsLocal.equals(other.halfExtentsLocal);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(centerWorld, rotationLocalToWorld, halfExtentsLocal);
    }

    @Override
    public @NotNull String toString() {
        return "OrientedBox3d[centerWorld=%s, rotationLocalToWorld=%s, halfExtentsLocal=%s]"
                .formatted(centerWorld, rotationLocalToWorld, halfExtentsLocal);
    }

    private static @NotNull Quaterniond sanitizeRotation(@Nullable Quaterniondc value) {
        // lengthSquared is checked separately because finite components can still overflow when
        // squared; components near 1e200 fall back to the identity.
        if (value == null
                || !Double.isFinite(value.x())
                || !Double.isFinite(value.y())
                || !Double.isFinite(value.z())
                || !Double.isFinite(value.w())
                || !Double.isFinite(value.lengthSquared())
                || value.lengthSquared() < EPSILON) {
            return new Quaterniond();
        }
        // Normalizes a copy, leaving the caller's quaternion untouched.
        return new Quaterniond(value).normalize();
    }

    private static @NotNull Vector3d sanitizeHalfExtents(@Nullable Vector3dc value) {
        Vector3d extents = TaovVectors.copyFiniteOrZero(value);
        // Each axis is clamped on its own, so (-2, 1, 3) becomes (0, 1, 3).
        extents.x = Math.max(0.0, extents.x);
        extents.y = Math.max(0.0, extents.y);
        extents.z = Math.max(0.0, extents.z);
        return extents;
    }

    private static double clamp(double value, double min, double max) {
        // Returns min when min > max; callers pass -h and h with h ≥ 0, so the range is never
        // inverted.
        return Math.max(min, Math.min(max, value));
    }
}
