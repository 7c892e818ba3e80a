/*
 * Holds a smoke launcher's cooldown and its launch velocity and spread multipliers for one
 * payload. It is decoded by CODEC or built by fallback(). Unlike the other reactions it has no
 * sound field, so its codec reads only three keys. The compact constructor clamps the cooldown to
 * at least one tick and replaces NaN, infinite or negative multipliers with 1.0.
 */
package com.brabefen.taov.weapons.content.reaction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.taov.weapons.TaovWeapons;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record SmokeLauncherPayloadReaction(
    int cooldownTicks,
    double launchVelocityMultiplier,
    double spreadMultiplier
) implements PayloadReaction {

    public static final ResourceLocation TYPE = TaovWeapons.id("smoke_launcher");
    /**
     * Any field may be omitted. A reaction object holding only its type yields cooldown 1 and both
     * multipliers 1.0.
     */
    public static final Codec<SmokeLauncherPayloadReaction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.optionalFieldOf("cooldown_ticks", 1).forGetter(SmokeLauncherPayloadReaction::cooldownTicks),
        Codec.DOUBLE.optionalFieldOf("launch_velocity_multiplier", 1.0).forGetter(SmokeLauncherPayloadReaction::launchVelocityMultiplier),
        Codec.DOUBLE.optionalFieldOf("spread_multiplier", 1.0).forGetter(SmokeLauncherPayloadReaction::spreadMultiplier)
    ).apply(instance, SmokeLauncherPayloadReaction::new));

    public SmokeLauncherPayloadReaction {
        cooldownTicks = Math.max(1, cooldownTicks);
        launchVelocityMultiplier = finitePositiveOr(launchVelocityMultiplier, 1.0);
        spreadMultiplier = finitePositiveOr(spreadMultiplier, 1.0);
    }

    @NotNull
    public static SmokeLauncherPayloadReaction fallback(
        int cooldownTicks,
        double launchVelocityMultiplier,
        double spreadMultiplier
    ) {
        return new SmokeLauncherPayloadReaction(cooldownTicks, launchVelocityMultiplier, spreadMultiplier);
    }

    @NotNull
    @Override
    public ResourceLocation type() {
        return TYPE;
    }

    /**
     * Zero passes the check, so a spread of 0.0 is stored as is.
     */
    private static double finitePositiveOr(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }
}
