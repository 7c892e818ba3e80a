// Stand-in for Shaolib Munitions' CommandGuidedMissileProperties: the properties of a command-guided missile.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record CommandGuidedMissileProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        CommandGuidedProperties commandGuided
) implements GuidedMissileMunitionProperties {
    public static MunitionPropertyType<CommandGuidedMissileProperties> createType(ResourceLocation id, Supplier<CommandGuidedMissileProperties> fallback) {
        return MunitionPropertyTypes.recordType(id, CommandGuidedMissileProperties.class, fallback);
    }

    public static CommandGuidedMissileProperties hellfireFallback() {
        return new CommandGuidedMissileProperties(ballisticsOf(-0.02D, 0.01D, 4.0D, 5.0D), runtimeOf(400), impactOf(1), effectsOf("hellfire_missile", true, 6.0F),
                damageOf(20.0F), new CommandGuidedProperties(200, 1.6D, 4.0D, 0.15D, 10));
    }

    public static CommandGuidedMissileProperties tauFallback() {
        return new CommandGuidedMissileProperties(ballisticsOf(-0.02D, 0.01D, 3.0D, 4.0D), runtimeOf(400), impactOf(1), effectsOf("tau_missile", true, 5.0F),
                damageOf(16.0F), new CommandGuidedProperties(240, 2.2D, 3.0D, 0.1D, 10));
    }

    @Override
    public int guidedThrustTicks() {
        return commandGuided.thrustTicks();
    }

    @Override
    public double guidedLength() {
        return commandGuided.length();
    }
}
