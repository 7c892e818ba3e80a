// Stand-in for Shaolib's ProjectileChunkLoadPolicy: whether a projectile may fly on into chunks that are not loaded.
package com.brabefen.shaolib.api.projectile.chunkload;

public enum ProjectileChunkLoadPolicy {
    /** The projectile keeps flying only while its chunk is loaded; it is removed on reaching an unloaded one. */
    IF_ALREADY_LOADED
}
