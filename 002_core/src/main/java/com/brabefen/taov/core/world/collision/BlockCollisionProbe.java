/*
 * Functional hook that lets WorldCollisionQueries sample any block source.
 */
package com.brabefen.taov.core.world.collision;

/** 按整数方块坐标判断是否为空气的只读探针。 */
@FunctionalInterface
interface BlockCollisionProbe {
    boolean isAirBlock(int x, int y, int z);
}
