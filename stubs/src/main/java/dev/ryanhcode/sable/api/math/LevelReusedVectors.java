// Stand-in for Sable's LevelReusedVectors: per-level scratch vectors handed to collision code (the stand-in collision needs none).
package dev.ryanhcode.sable.api.math;

public final class LevelReusedVectors {
}
