// Stand-in for Sable's RapierVoxelColliderData: the native handle of a baked voxel collider.
package dev.ryanhcode.sable.physics.impl.rapier.collider;

public record RapierVoxelColliderData(int handle) {
}
