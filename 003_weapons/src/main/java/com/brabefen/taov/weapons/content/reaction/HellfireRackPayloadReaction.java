/*
 * Holds the cooldown, launch velocity multiplier and optional sound id that a hellfire rack uses
 * for one payload. It is decoded from JSON by CODEC or built in code by fallback(). The compact
 * constructor normalizes every field, so both paths give at least one tick of cooldown and a
 * finite, non-negative multiplier.
 */
package com.brabefen.taov.weapons.content.reaction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record HellfireRackPayloadReaction(
    int cooldownTicks,
    double launchVelocityMultiplier,
    Optional<ResourceLocation> soundVariant
) implements PayloadReaction {

    public static final ResourceLocation TYPE = TaovWeapons.id("hellfire_rack");
    public static final Codec<HellfireRackPayloadReaction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.optionalFieldOf("cooldown_ticks", 1).forGetter(HellfireRackPayloadReaction::cooldownTicks),
        Codec.DOUBLE.optionalFieldOf("launch_velocity_multiplier", 1.0).forGetter(HellfireRackPayloadReaction::launchVelocityMultiplier),
        ResourceLocation.CODEC.optionalFieldOf("sound_variant").forGetter(HellfireRackPayloadReaction::soundVariant)
    ).apply(instance, HellfireRackPayloadReaction::new));

    public HellfireRackPayloadReaction {
        // A cooldown of 0 or below becomes 1, so the stored cooldown is at least one tick.
        cooldownTicks = Math.max(1, cooldownTicks);
        launchVelocityMultiplier = finitePositiveOr(launchVelocityMultiplier, 1.0);
        soundVariant = soundVariant == null ? Optional.empty() : soundVariant;
    }

    @NotNull
    public static HellfireRackPayloadReaction fallback(int cooldownTicks, double launchVelocityMultiplier) {
        // No sound override is set, so PayloadReactionSounds.resolve returns the caller's default
        // sound for this record.
        return new HellfireRackPayloadReaction(cooldownTicks, launchVelocityMultiplier, Optional.empty());
    }

    @NotNull
    @Override
    public ResourceLocation type() {
        return TYPE;
    }

    /**
     * NaN, infinite or negative multipliers fall back to 1.0; zero is kept.
     */
    private static double finitePositiveOr(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }
}
