/*
 * Holds a tau rack's cooldown, launch velocity multiplier and optional sound id for one payload.
 * Values come from CODEC when the reaction table loads, or from fallback() in code. The compact
 * constructor normalizes both the same way, giving a cooldown of at least one tick, a finite
 * non-negative multiplier and a non-null Optional.
 */
package com.brabefen.taov.weapons.content.reaction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record TauRackPayloadReaction(
    int cooldownTicks,
    double launchVelocityMultiplier,
    Optional<ResourceLocation> soundVariant
) implements PayloadReaction {

    public static final ResourceLocation TYPE = TaovWeapons.id("tau_rack");
    public static final Codec<TauRackPayloadReaction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.optionalFieldOf("cooldown_ticks", 1).forGetter(TauRackPayloadReaction::cooldownTicks),
        Codec.DOUBLE.optionalFieldOf("launch_velocity_multiplier", 1.0).forGetter(TauRackPayloadReaction::launchVelocityMultiplier),
        ResourceLocation.CODEC.optionalFieldOf("sound_variant").forGetter(TauRackPayloadReaction::soundVariant)
    ).apply(instance, TauRackPayloadReaction::new));

    public TauRackPayloadReaction {
        // For example, cooldown_ticks -4 is stored as 1.
        cooldownTicks = Math.max(1, cooldownTicks);
        launchVelocityMultiplier = finitePositiveOr(launchVelocityMultiplier, 1.0);
        soundVariant = soundVariant == null ? Optional.empty() : soundVariant;
    }

    @NotNull
    public static TauRackPayloadReaction fallback(int cooldownTicks, double launchVelocityMultiplier) {
        return new TauRackPayloadReaction(cooldownTicks, launchVelocityMultiplier, Optional.empty());
    }

    @NotNull
    @Override
    public ResourceLocation type() {
        return TYPE;
    }

    /**
     * NaN, infinite or negative values become the fallback; zero is kept.
     */
    private static double finitePositiveOr(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }
}
