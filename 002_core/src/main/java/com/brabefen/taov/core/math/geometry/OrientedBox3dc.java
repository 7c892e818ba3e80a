package com.brabefen.taov.core.math.geometry;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;

/**
 * 三维有向包围盒只读视图。
 *
 * <p>该接口描述一个中心位于世界坐标、姿态由局部坐标系到世界坐标变换表示的包围盒。
 * 具体实现必须保证半尺寸非负，并将 {@code rotationLocalToWorld} 保持为归一化四元数。</p>
 */
public interface OrientedBox3dc {

    /**
     * 读取盒子中心的世界坐标。
     *
     * @param dest 输出向量，调用方提供以避免额外分配
     * @return 输出向量本身
     */
    @NotNull Vector3d centerWorld(@NotNull Vector3d dest);

    /**
     * 读取盒子中心的世界坐标。
     *
     * @return 新分配的世界坐标向量
     */
    default @NotNull Vector3d centerWorld() {
        // Each no-argument overload allocates a new object per call, and the caller owns it. Use
        // the dest overloads to avoid allocation in hot loops.
        return centerWorld(new Vector3d());
    }

    /**
     * 读取局部坐标系到世界坐标系的旋转。
     *
     * @param dest 输出四元数，调用方提供以避免额外分配
     * @return 输出四元数本身
     */
    @NotNull Quaterniond rotationLocalToWorld(@NotNull Quaterniond dest);

    /**
     * 读取局部坐标系到世界坐标系的旋转。
     *
     * @return 新分配的归一化四元数
     */
    default @NotNull Quaterniond rotationLocalToWorld() {
        return rotationLocalToWorld(new Quaterniond());
    }

    /**
     * 读取局部坐标三个轴向上的半尺寸。
     *
     * @param dest 输出向量，调用方提供以避免额外分配
     * @return 输出向量本身
     */
    @NotNull Vector3d halfExtentsLocal(@NotNull Vector3d dest);

    /**
     * 读取局部坐标三个轴向上的半尺寸。
     *
     * @return 新分配的半尺寸向量
     */
    default @NotNull Vector3d halfExtentsLocal() {
        return halfExtentsLocal(new Vector3d());
    }

    /**
     * 读取局部 X 轴在世界坐标系中的方向。
     *
     * @param dest 输出向量，调用方提供以避免额外分配
     * @return 输出向量本身
     */
    @NotNull Vector3d axisXWorld(@NotNull Vector3d dest);

    /**
     * 读取局部 X 轴在世界坐标系中的方向。
     *
     * @return 新分配的方向向量
     */
    default @NotNull Vector3d axisXWorld() {
        return axisXWorld(new Vector3d());
    }

    /**
     * 读取局部 Y 轴在世界坐标系中的方向。
     *
     * @param dest 输出向量，调用方提供以避免额外分配
     * @return 输出向量本身
     */
    @NotNull Vector3d axisYWorld(@NotNull Vector3d dest);

    /**
     * 读取局部 Y 轴在世界坐标系中的方向。
     *
     * @return 新分配的方向向量
     */
    default @NotNull Vector3d axisYWorld() {
        return axisYWorld(new Vector3d());
    }

    /**
     * 读取局部 Z 轴在世界坐标系中的方向。
     *
     * @param dest 输出向量，调用方提供以避免额外分配
     * @return 输出向量本身
     */
    @NotNull Vector3d axisZWorld(@NotNull Vector3d dest);

    /**
     * 读取局部 Z 轴在世界坐标系中的方向。
     *
     * @return 新分配的方向向量
     */
    default @NotNull Vector3d axisZWorld() {
        return axisZWorld(new Vector3d());
    }

    /**
     * 将局部点变换到世界坐标系。
     *
     * @param local 局部坐标点
     * @param dest 输出坐标，调用方提供以避免额外分配
     * @return 输出坐标本身
     */
    @NotNull Vector3d localToWorld(@Nullable Vector3dc local, @NotNull Vector3d dest);

    /**
     * 将局部点变换到世界坐标系。
     *
     * @param local 局部坐标点
     * @return 新分配的世界坐标向量
     */
    default @NotNull Vector3d localToWorld(@Nullable Vector3dc local) {
        return localToWorld(local, new Vector3d());
    }

    /**
     * 将世界点变换到局部坐标系。
     *
     * @param world 世界坐标点
     * @param dest 输出坐标，调用方提供以避免额外分配
     * @return 输出坐标本身
     */
    @NotNull Vector3d worldToLocal(@Nullable Vector3dc world, @NotNull Vector3d dest);

    /**
     * 将世界点变换到局部坐标系。
     *
     * @param world 世界坐标点
     * @return 新分配的局部坐标向量
     */
    default @NotNull Vector3d worldToLocal(@Nullable Vector3dc world) {
        return worldToLocal(world, new Vector3d());
    }

    /**
     * 计算完整包围当前有向盒的世界坐标系轴对齐包围盒。
     *
     * @param dest 输出包围盒，调用方提供以避免额外分配
     * @return 输出包围盒本身
     */
    @NotNull AABBd toAabbWorld(@NotNull AABBd dest);

    /**
     * 计算完整包围当前有向盒的世界坐标系轴对齐包围盒。
     *
     * @return 新分配的轴对齐包围盒
     */
    default @NotNull AABBd toAabbWorld() {
        return toAabbWorld(new AABBd());
    }

    /**
     * 读取世界坐标系下的指定角点。
     *
     * @param index 八个角点中的索引，低三位依次表示 X、Y、Z 是否取正半尺寸
     * @param dest 输出坐标，调用方提供以避免额外分配
     * @return 输出坐标本身
     */
    @NotNull Vector3d cornerWorld(int index, @NotNull Vector3d dest);

    /**
     * 读取世界坐标系下的指定角点。
     *
     * @param index 八个角点中的索引，低三位依次表示 X、Y、Z 是否取正半尺寸
     * @return 新分配的角点坐标向量
     */
    default @NotNull Vector3d cornerWorld(int index) {
        return cornerWorld(index, new Vector3d());
    }

    /**
     * 读取盒子在世界坐标系下的八个角点。
     *
     * @return 新分配的不可变角点列表
     */
    default @NotNull List<Vector3d> cornersWorld() {
        // The order follows the corner index bits from 0 to 7. The list rejects changes, but each
        // element is a fresh, mutable vector.
        return List.of(
                cornerWorld(0), cornerWorld(1), cornerWorld(2), cornerWorld(3),
                cornerWorld(4), cornerWorld(5), cornerWorld(6), cornerWorld(7)
        );
    }

    /**
     * 计算世界坐标点到有向盒内部或边界上的最近点。
     *
     * @param pointWorld 世界坐标点
     * @param dest 输出坐标，调用方提供以避免额外分配
     * @return 输出坐标本身
     */
    @NotNull Vector3d closestPointWorld(@Nullable Vector3dc pointWorld, @NotNull Vector3d dest);

    /**
     * 计算世界坐标点到有向盒内部或边界上的最近点。
     *
     * @param pointWorld 世界坐标点
     * @return 新分配的最近点坐标向量
     */
    default @NotNull Vector3d closestPointWorld(@Nullable Vector3dc pointWorld) {
        return closestPointWorld(pointWorld, new Vector3d());
    }

    /**
     * 判断世界坐标点是否位于有向盒内部或边界上。
     *
     * @param pointWorld 世界坐标点
     * @return 点位于盒内或边界上时返回 {@code true}
     */
    boolean containsWorld(@Nullable Vector3dc pointWorld);

    /**
     * 计算世界坐标点到有向盒的最短距离平方；点位于盒内或边界上时返回 0。
     *
     * @param pointWorld 世界坐标点
     * @return 非负距离平方
     */
    double distanceSquaredToPoint(@Nullable Vector3dc pointWorld);

    /**
     * 构造将局部坐标变换到世界坐标的变换矩阵。
     *
     * @param dest 输出矩阵，调用方提供以避免额外分配
     * @return 输出矩阵本身
     */
    @NotNull Matrix4d localToWorldMatrix(@NotNull Matrix4d dest);

    /**
     * 构造将局部坐标变换到世界坐标的变换矩阵。
     *
     * @return 新分配的变换矩阵
     */
    default @NotNull Matrix4d localToWorldMatrix() {
        return localToWorldMatrix(new Matrix4d());
    }

    /**
     * 返回沿世界坐标平移后的新有向包围盒。
     *
     * @param deltaWorld 世界坐标平移量
     * @return 新有向包围盒
     */
    default @NotNull OrientedBox3d translated(@Nullable Vector3dc deltaWorld) {
        // centerWorld() returns a new vector, so adding to it leaves this box unchanged.
        Vector3d center = centerWorld();
        // A delta with any non-finite component is ignored entirely, giving an unmoved copy.
        if (deltaWorld != null
                && Double.isFinite(deltaWorld.x())
                && Double.isFinite(deltaWorld.y())
                && Double.isFinite(deltaWorld.z())) {
            center.add(deltaWorld);
        }
        // This always builds an OrientedBox3d, whatever the implementing type, so the rotation and
        // extents pass through its sanitizing.
        return new OrientedBox3d(center, rotationLocalToWorld(), halfExtentsLocal());
    }

    /**
     * 返回沿局部三个轴向同时扩大或缩小后的新有向包围盒。
     *
     * @param amount 局部轴向半尺寸变化量
     * @return 新有向包围盒；结果半尺寸会被 {@link OrientedBox3d} 构造器裁剪为非负值
     */
    default @NotNull OrientedBox3d inflated(double amount) {
        // A non-finite amount becomes 0, which returns an unchanged copy.
        double finiteAmount = Double.isFinite(amount) ? amount : 0.0;
        return inflated(new Vector3d(finiteAmount, finiteAmount, finiteAmount));
    }

    /**
     * 返回沿局部三个轴向分别扩大或缩小后的新有向包围盒。
     *
     * @param amountLocal 局部轴向半尺寸变化量
     * @return 新有向包围盒；结果半尺寸会被 {@link OrientedBox3d} 构造器裁剪为非负值
     */
    default @NotNull OrientedBox3d inflated(@Nullable Vector3dc amountLocal) {
        Vector3d extents = halfExtentsLocal();
        if (amountLocal != null
                && Double.isFinite(amountLocal.x())
                && Double.isFinite(amountLocal.y())
                && Double.isFinite(amountLocal.z())) {
            // Negative amounts shrink the box, and the constructor clamps each result at zero;
            // e.g. half extent 1 with amount -2 gives 0.
            extents.add(amountLocal);
        }
        return new OrientedBox3d(centerWorld(), rotationLocalToWorld(), extents);
    }
}
