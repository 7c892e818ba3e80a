/*
 * Holds a seat's rangefinder permissions and projectile model parameters as an immutable record
 * whose constructor repairs out-of-range numbers, so every instance carries usable values,
 * including ones decoded from the network. The stream codec writes the fields in declaration order
 * and rebuilds them through the same constructor.
 */
package com.brabefen.taov.arcade.content.mount;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record SeatBallisticsSettings(
        boolean rangefinderAllowed,
        boolean bodyOnlyRangefinderAllowed,
        SeatBallisticsKind kind,
        double muzzleVelocity,
        double drag,
        double gravity
) {
    public static final double DEFAULT_MUZZLE_VELOCITY = 100.0;
    public static final double DEFAULT_DRAG = 0.03;
    public static final double DEFAULT_GRAVITY = 0.05;
    public static final SeatBallisticsSettings DEFAULT = new SeatBallisticsSettings(
            false,
            false,
            SeatBallisticsKind.DAMPED_PARABOLA,
            DEFAULT_MUZZLE_VELOCITY,
            DEFAULT_DRAG,
            DEFAULT_GRAVITY
    );

    /**
     * Writes two booleans, the kind's ordinal and three doubles; read must consume them in exactly
     * this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SeatBallisticsSettings> STREAM_CODEC =
            StreamCodec.ofMember(SeatBallisticsSettings::write, SeatBallisticsSettings::read);

    public SeatBallisticsSettings {
        kind = kind == null ? SeatBallisticsKind.DAMPED_PARABOLA : kind;
        // A velocity that is zero, negative or not finite is replaced by 100.0; gravity below
        // accepts zero but not negatives.
        muzzleVelocity = positiveOrDefault(muzzleVelocity, DEFAULT_MUZZLE_VELOCITY);
        // Drag is clamped to 0..0.99, so 1.5 becomes 0.99 and -0.2 becomes 0.0, while NaN or an
        // infinity falls back to 0.03 instead of being clamped.
        drag = clampFinite(drag, DEFAULT_DRAG, 0.0, 0.99);
        gravity = nonNegativeOrDefault(gravity, DEFAULT_GRAVITY);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(rangefinderAllowed);
        buffer.writeBoolean(bodyOnlyRangefinderAllowed);
        buffer.writeEnum(kind);
        buffer.writeDouble(muzzleVelocity);
        buffer.writeDouble(drag);
        buffer.writeDouble(gravity);
    }

    /**
     * Decoding goes through the canonical constructor, so bad values read from the wire are
     * repaired the same way as values built locally.
     */
    private static SeatBallisticsSettings read(RegistryFriendlyByteBuf buffer) {
        return new SeatBallisticsSettings(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readEnum(SeatBallisticsKind.class),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble()
        );
    }

    private static double positiveOrDefault(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0 ? value : fallback;
    }

    private static double nonNegativeOrDefault(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    private static double clampFinite(double value, double fallback, double min, double max) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return Math.max(min, Math.min(max, value));
    }
}
