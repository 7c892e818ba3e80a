/*
 * Stores a view direction as a unit vector with a validity flag, and serializes it through CODEC
 * as four named fields. Any invalid input is turned into NEUTRAL's values.
 */
package com.brabefen.taov.weapons.content.scope;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import org.joml.Vector3d;

public record ScopeViewForward(boolean valid, double x, double y, double z) {

    public static final ScopeViewForward NEUTRAL = new ScopeViewForward(false, 0D, 0D, 1D);

    public static final Codec<ScopeViewForward> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("valid").forGetter(ScopeViewForward::valid),
            Codec.DOUBLE.fieldOf("x").forGetter(ScopeViewForward::x),
            Codec.DOUBLE.fieldOf("y").forGetter(ScopeViewForward::y),
            Codec.DOUBLE.fieldOf("z").forGetter(ScopeViewForward::z)
    ).apply(instance, ScopeViewForward::new));

    /**
     * Decoding also passes through this constructor. An invalid flag, a non-finite component or a
     * length under 1e-5 (a squared length under 1e-10) becomes (false, 0, 0, 1). Any other input
     * is normalized.
     */
    public ScopeViewForward {
        if (!valid || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || x * x + y * y + z * z < 1.0e-10D) {
            valid = false;
            x = 0D;
            y = 0D;
            z = 1D;
        } else {
            Vector3d normalized = new Vector3d(x, y, z).normalize();
            x = normalized.x();
            y = normalized.y();
            z = normalized.z();
        }
    }

    /**
     * Each call returns a new Vector3d, so callers may change it without affecting this record.
     */
    public Vector3d vector() { return new Vector3d(x, y, z); }
}
