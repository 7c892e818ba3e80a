package com.brabefen.taov.core.foundation.runtime.collision.impact;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * One native voxel impact expressed in world and body-local coordinates.
 *
 * @param bodyRuntimeId native runtime id of the colliding body
 * @param worldBlock global voxel coordinate
 * @param kind configured impact-resistance class
 * @param closingSpeed normal speed along the collision normal
 * @param requestedImpulse impulse requested by the solver
 * @param appliedImpulse impulse actually applied
 * @param pointWorld collision point in global space
 * @param normalWorld collision normal in global space
 * @param pointBodyLocal collision point in body-local space
 * @param normalBodyLocal collision normal in body-local space
 */
public record ImpactEvent(
        int bodyRuntimeId,
        BlockPos worldBlock,
        ImpactKind kind,
        double closingSpeed,
        double requestedImpulse,
        double appliedImpulse,
        Vector3dc pointWorld,
        Vector3dc normalWorld,
        Vector3dc pointBodyLocal,
        Vector3dc normalBodyLocal
) {
    /**
     * Reads record index from flat arrays holding 5 ints and 15 doubles per event. Metadata holds
     * the body id, x, y, z and kind id. Values hold closing speed, requested impulse, applied
     * impulse, then the point and normal in world space and in body space. Unknown kind ids decode
     * as HARD.
     */
    static ImpactEvent decode(int[] metadata, double[] values, int index) {
        // For example, index 2 starts at metadata[10] and values[30].
        int metadataOffset = index * SableRapierImpactNative.METADATA_WIDTH;
        int valueOffset = index * SableRapierImpactNative.VALUE_WIDTH;
        return new ImpactEvent(
                metadata[metadataOffset],
                new BlockPos(
                        metadata[metadataOffset + 1],
                        metadata[metadataOffset + 2],
                        metadata[metadataOffset + 3]
                ),
                ImpactKind.fromNativeId(metadata[metadataOffset + 4]),
                values[valueOffset],
                values[valueOffset + 1],
                values[valueOffset + 2],
                new Vector3d(values[valueOffset + 3], values[valueOffset + 4], values[valueOffset + 5]),
                new Vector3d(values[valueOffset + 6], values[valueOffset + 7], values[valueOffset + 8]),
                new Vector3d(values[valueOffset + 9], values[valueOffset + 10], values[valueOffset + 11]),
                new Vector3d(values[valueOffset + 12], values[valueOffset + 13], values[valueOffset + 14])
        );
    }
}
