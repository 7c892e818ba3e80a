/*
 * Holds one raw contact pair as read from the native arrays. Its endpoints are still runtime IDs
 * plus a kind code, which BodyCollisionEvents later maps to sub-levels.
 */
package com.brabefen.taov.core.foundation.runtime.collision.body;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Fixed-width encoding for one body contact pair.
 *
 * Each event occupies one metadata record of six int values and one value
 * record of eleven doubles. The decoder interprets those layouts.
 */
record NativeBodyCollisionEvent(
        int firstBodyRuntimeId,
        int endpointKind,
        int secondBodyRuntimeId,
        BlockPos worldBlock,
        Vector3dc pointWorld,
        Vector3dc normalWorld,
        Vector3dc relativeVelocityWorld,
        double normalClosingSpeed,
        double normalImpulse
) {
    /**
     * Kind codes compared against endpointKind; BodyCollisionEvents logs and drops any other code.
     */
    static final int ENDPOINT_WORLD = 0;
    static final int ENDPOINT_BODY = 1;

    /**
     * The int record holds the first ID, the kind, the second ID, then block x, y, z. The double
     * record holds point, normal and relative velocity as xyz triples, then closing speed and
     * impulse. For index 2 the reads start at metadata[12] and values[22]. The second ID and the
     * block are decoded whatever the kind.
     */
    static NativeBodyCollisionEvent decode(
            int[] metadata,
            double[] values,
            int index
    ) {
        int metadataOffset = index * SableRapierBodyCollisionNative.METADATA_WIDTH;
        int valueOffset = index * SableRapierBodyCollisionNative.VALUE_WIDTH;
        return new NativeBodyCollisionEvent(
                metadata[metadataOffset],
                metadata[metadataOffset + 1],
                metadata[metadataOffset + 2],
                new BlockPos(
                        metadata[metadataOffset + 3],
                        metadata[metadataOffset + 4],
                        metadata[metadataOffset + 5]
                ),
                new Vector3d(
                        values[valueOffset],
                        values[valueOffset + 1],
                        values[valueOffset + 2]
                ),
                new Vector3d(
                        values[valueOffset + 3],
                        values[valueOffset + 4],
                        values[valueOffset + 5]
                ),
                new Vector3d(
                        values[valueOffset + 6],
                        values[valueOffset + 7],
                        values[valueOffset + 8]
                ),
                values[valueOffset + 9],
                values[valueOffset + 10]
        );
    }
}
