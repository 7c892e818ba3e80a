/*
 * Takes a snapshot of a body's mount state in a level.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.match.state.MountSnapshot;

@FunctionalInterface
public interface MountSnapshotProvider {
    MountSnapshot snapshot(MountSnapshotRequest request);
}
