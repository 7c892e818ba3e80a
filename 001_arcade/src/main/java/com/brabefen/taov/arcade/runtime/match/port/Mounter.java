/*
 * Mounts a player on a given body. Mounting by tag fails by default unless an implementation
 * overrides it.
 */
package com.brabefen.taov.arcade.runtime.match.port;

@FunctionalInterface
public interface Mounter {
    PortResult mount(MountRequest request);

    /**
     * Returns a failure without looking at the request.
     */
    default MountByTagResult mountFirstMatching(MountByTagRequest request) {
        return MountByTagResult.failure("mount by tag is not supported");
    }
}
