/*
 * Holds a rocket pod's settings for one payload: shot and burst cooldowns, heat per shot, launch
 * velocity and spread multipliers, and an optional sound id. Instances come from CODEC when JSON
 * is loaded, or from fallback() in code. The compact constructor clamps each number, so both paths
 * give at least one tick for each cooldown, non-negative heat and finite, non-negative
 * multipliers.
 */
package com.brabefen.taov.weapons.content.reaction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record RocketPodPayloadReaction(
    int cooldownTicks,
    int burstCooldownTicks,
    int heatPerShot,
    double launchVelocityMultiplier,
    double launchSpreadMultiplier,
    Optional<ResourceLocation> soundVariant
) implements PayloadReaction {

    public static final ResourceLocation TYPE = TaovWeapons.id("rocketpod");
    /**
     * Unlike the autocannon, an absent heat_per_shot defaults to 9 rather than 0. The other
     * defaults match the other reactions.
     */
    public static final Codec<RocketPodPayloadReaction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.optionalFieldOf("cooldown_ticks", 1).forGetter(RocketPodPayloadReaction::cooldownTicks),
        Codec.INT.optionalFieldOf("burst_cooldown_ticks", 1).forGetter(RocketPodPayloadReaction::burstCooldownTicks),
        Codec.INT.optionalFieldOf("heat_per_shot", 9).forGetter(RocketPodPayloadReaction::heatPerShot),
        Codec.DOUBLE.optionalFieldOf("launch_velocity_multiplier", 1.0).forGetter(RocketPodPayloadReaction::launchVelocityMultiplier),
        Codec.DOUBLE.optionalFieldOf("launch_spread_multiplier", 1.0).forGetter(RocketPodPayloadReaction::launchSpreadMultiplier),
        ResourceLocation.CODEC.optionalFieldOf("sound_variant").forGetter(RocketPodPayloadReaction::soundVariant)
    ).apply(instance, RocketPodPayloadReaction::new));

    public RocketPodPayloadReaction {
        cooldownTicks = Math.max(1, cooldownTicks);
        // The two cooldowns are clamped separately. For example, cooldown_ticks 0 and
        // burst_cooldown_ticks -2 both become 1.
        burstCooldownTicks = Math.max(1, burstCooldownTicks);
        heatPerShot = Math.max(0, heatPerShot);
        launchVelocityMultiplier = finitePositiveOr(launchVelocityMultiplier, 1.0);
        launchSpreadMultiplier = finitePositiveOr(launchSpreadMultiplier, 1.0);
        soundVariant = soundVariant == null ? Optional.empty() : soundVariant;
    }

    @NotNull
    public static RocketPodPayloadReaction fallback(
        int cooldownTicks,
        int burstCooldownTicks,
        int heatPerShot,
        double launchVelocityMultiplier,
        double launchSpreadMultiplier
    ) {
        // Clamping still applies here, so a fallback built with heat -3 stores 0.
        return new RocketPodPayloadReaction(
            cooldownTicks,
            burstCooldownTicks,
            heatPerShot,
            launchVelocityMultiplier,
            launchSpreadMultiplier,
            Optional.empty()
        );
    }

    @NotNull
    @Override
    public ResourceLocation type() {
        return TYPE;
    }

    /**
     * Keeps finite values of zero or more. For instance, Infinity or -1.0 becomes 1.0.
     */
    private static double finitePositiveOr(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }
}
