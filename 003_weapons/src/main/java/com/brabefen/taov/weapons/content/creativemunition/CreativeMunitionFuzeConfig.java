/*
 * Holds the three tunable fuze parameters and clamps them into fixed ranges each time one is
 * built. The with-methods return changed copies, so each edited value passes the same clamping.
 * save and load round-trip the values through NBT with a default for each key. write and read use
 * a fixed network order of var-int, var-int, then double, and the sending and receiving sides must
 * match it.
 */
package com.brabefen.taov.weapons.content.creativemunition;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

public record CreativeMunitionFuzeConfig(int delayedImpactTicks, int timedTicks, double proximityRadius) {
    public static final int DEFAULT_DELAYED_IMPACT_TICKS = 20;
    public static final int DEFAULT_TIMED_TICKS = 60;
    public static final double DEFAULT_PROXIMITY_RADIUS = 5.0D;
    /**
     * Both tick fields share this 0 to 400 range.
     */
    public static final int MIN_DELAY_TICKS = 0;
    public static final int MAX_DELAY_TICKS = 400;
    public static final double MIN_PROXIMITY_RADIUS = 1.0D;
    public static final double MAX_PROXIMITY_RADIUS = 16.0D;
    public static final CreativeMunitionFuzeConfig DEFAULT = new CreativeMunitionFuzeConfig(
            DEFAULT_DELAYED_IMPACT_TICKS,
            DEFAULT_TIMED_TICKS,
            DEFAULT_PROXIMITY_RADIUS
    );

    private static final String DELAYED_IMPACT_TICKS_KEY = "DelayedImpactTicks";
    private static final String TIMED_TICKS_KEY = "TimedTicks";
    private static final String PROXIMITY_RADIUS_KEY = "ProximityRadius";

    /**
     * Every path that builds a config runs this constructor, including load, read and the
     * with-methods, so all of them are clamped here. For example, a timed value of 500 becomes 400
     * and -3 becomes 0.
     */
    public CreativeMunitionFuzeConfig {
        delayedImpactTicks = clampTicks(delayedImpactTicks);
        timedTicks = clampTicks(timedTicks);
        proximityRadius = clampRadius(proximityRadius);
    }

    public @NotNull CreativeMunitionFuzeConfig withDelayedImpactTicks(int ticks) {
        return new CreativeMunitionFuzeConfig(ticks, timedTicks, proximityRadius);
    }

    public @NotNull CreativeMunitionFuzeConfig withTimedTicks(int ticks) {
        return new CreativeMunitionFuzeConfig(delayedImpactTicks, ticks, proximityRadius);
    }

    public @NotNull CreativeMunitionFuzeConfig withProximityRadius(double radius) {
        return new CreativeMunitionFuzeConfig(delayedImpactTicks, timedTicks, radius);
    }

    public @NotNull CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(DELAYED_IMPACT_TICKS_KEY, delayedImpactTicks);
        tag.putInt(TIMED_TICKS_KEY, timedTicks);
        tag.putDouble(PROXIMITY_RADIUS_KEY, proximityRadius);
        return tag;
    }

    /**
     * Each missing key takes its own default. A tag holding only TimedTicks keeps that value and
     * gets 20 ticks and a 5.0 radius for the other two.
     */
    public static @NotNull CreativeMunitionFuzeConfig load(@NotNull CompoundTag tag) {
        return new CreativeMunitionFuzeConfig(
                tag.contains(DELAYED_IMPACT_TICKS_KEY) ? tag.getInt(DELAYED_IMPACT_TICKS_KEY) : DEFAULT_DELAYED_IMPACT_TICKS,
                tag.contains(TIMED_TICKS_KEY) ? tag.getInt(TIMED_TICKS_KEY) : DEFAULT_TIMED_TICKS,
                tag.contains(PROXIMITY_RADIUS_KEY) ? tag.getDouble(PROXIMITY_RADIUS_KEY) : DEFAULT_PROXIMITY_RADIUS
        );
    }

    /**
     * The field order here must match read exactly, because the buffer carries no keys.
     */
    public void write(@NotNull RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(delayedImpactTicks);
        buffer.writeVarInt(timedTicks);
        buffer.writeDouble(proximityRadius);
    }

    public static @NotNull CreativeMunitionFuzeConfig read(@NotNull RegistryFriendlyByteBuf buffer) {
        return new CreativeMunitionFuzeConfig(buffer.readVarInt(), buffer.readVarInt(), buffer.readDouble());
    }

    private static int clampTicks(int ticks) {
        return Mth.clamp(ticks, MIN_DELAY_TICKS, MAX_DELAY_TICKS);
    }

    /**
     * NaN and infinite radii are replaced by the default 5.0 instead of being clamped. Finite
     * values are held to 1 to 16, so 0.2 becomes 1.0 and 40 becomes 16.0.
     */
    private static double clampRadius(double radius) {
        if (!Double.isFinite(radius)) {
            return DEFAULT_PROXIMITY_RADIUS;
        }
        return Mth.clamp(radius, MIN_PROXIMITY_RADIUS, MAX_PROXIMITY_RADIUS);
    }
}
