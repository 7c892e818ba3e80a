// Stand-in for Sable's BoxHandle: a box object's entry in the physics scene.
package dev.ryanhcode.sable.api.physics.object.box;

public record BoxHandle(int runtimeId) {
    public int getRuntimeId() {
        return runtimeId;
    }
}
