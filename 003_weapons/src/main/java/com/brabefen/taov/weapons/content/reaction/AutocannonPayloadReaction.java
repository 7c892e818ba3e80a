/*
 * Describes how an autocannon fires one payload: its cooldown, heat per shot, velocity and spread
 * multipliers, and an optional sound id. Values come either from JSON through CODEC, which
 * PayloadReactionEntry selects, or from fallback() in code. Both paths go through the compact
 * constructor, which clamps every field, so readers of the record never see a cooldown below one
 * tick or a non-finite multiplier.
 */
package com.brabefen.taov.weapons.content.reaction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record AutocannonPayloadReaction(
    int cooldownTicks,
    int heatPerShot,
    double muzzleVelocityMultiplier,
    double spreadMultiplier,
    Optional<ResourceLocation> soundVariant
) implements PayloadReaction {

    public static final ResourceLocation TYPE = TaovWeapons.id("autocannon");
    /**
     * Absent JSON fields take the defaults shown. Present values are still clamped afterwards by
     * the constructor, so "cooldown_ticks": 0 yields 1.
     */
    public static final Codec<AutocannonPayloadReaction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.optionalFieldOf("cooldown_ticks", 1).forGetter(AutocannonPayloadReaction::cooldownTicks),
        Codec.INT.optionalFieldOf("heat_per_shot", 0).forGetter(AutocannonPayloadReaction::heatPerShot),
        Codec.DOUBLE.optionalFieldOf("muzzle_velocity_multiplier", 1.0).forGetter(AutocannonPayloadReaction::muzzleVelocityMultiplier),
        Codec.DOUBLE.optionalFieldOf("spread_multiplier", 1.0).forGetter(AutocannonPayloadReaction::spreadMultiplier),
        ResourceLocation.CODEC.optionalFieldOf("sound_variant").forGetter(AutocannonPayloadReaction::soundVariant)
    ).apply(instance, AutocannonPayloadReaction::new));

    public AutocannonPayloadReaction {
        cooldownTicks = Math.max(1, cooldownTicks);
        heatPerShot = Math.max(0, heatPerShot);
        muzzleVelocityMultiplier = finitePositiveOr(muzzleVelocityMultiplier, 1.0);
        spreadMultiplier = finitePositiveOr(spreadMultiplier, 1.0);
        // Null becomes an empty Optional, so sound resolution can call isEmpty() without a null
        // check.
        soundVariant = soundVariant == null ? Optional.empty() : soundVariant;
    }

    @NotNull
    public static AutocannonPayloadReaction fallback(
        int cooldownTicks,
        int heatPerShot,
        double muzzleVelocityMultiplier,
        double spreadMultiplier
    ) {
        return new AutocannonPayloadReaction(
            cooldownTicks,
            heatPerShot,
            muzzleVelocityMultiplier,
            spreadMultiplier,
            Optional.empty()
        );
    }

    @NotNull
    @Override
    public ResourceLocation type() {
        return TYPE;
    }

    /**
     * Keeps the value when it is finite and zero or above. NaN, infinities and negatives become
     * the fallback: for example, -0.5 gives 1.0, while 0.0 stays 0.0.
     */
    private static double finitePositiveOr(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }
}
