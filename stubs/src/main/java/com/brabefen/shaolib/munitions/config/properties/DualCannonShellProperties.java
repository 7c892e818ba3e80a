// Stand-in for Shaolib Munitions' DualCannonShellProperties: the properties of a cbcmoreshells dual-cannon shell.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record DualCannonShellProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        DualCannonLaunchProperties dualCannon,
        DualCannonImpactProperties dualImpact
) implements BallisticMunitionProperties, EffectMunitionProperties {
    public static MunitionPropertyType<DualCannonShellProperties> createType(ResourceLocation id, Supplier<DualCannonShellProperties> fallback) {
        return MunitionPropertyTypes.recordType(id, DualCannonShellProperties.class, fallback);
    }

    public static DualCannonShellProperties normalApShotFallback() {
        return new DualCannonShellProperties(ballisticsOf(-0.05D, 0.01D, 8.0D, 8.0D), runtimeOf(200), impactOf(3), effectsOf("normal_ap_shot", false, 0.0F), damageOf(20.0F),
                dualCannonOf(4.0D, 1.0D), dualImpactOf(10.0D, 0.0D));
    }

    public static DualCannonShellProperties normalHeFallback() {
        return new DualCannonShellProperties(ballisticsOf(-0.05D, 0.01D, 8.0D, 1.0D), runtimeOf(200), impactOf(0), effectsOf("normal_he_shell", false, 5.0F), damageOf(20.0F),
                dualCannonOf(4.0D, 1.0D), dualImpactOf(6.0D, 2.5D));
    }

    public static DualCannonShellProperties normalAntiairHeFallback() {
        return new DualCannonShellProperties(ballisticsOf(-0.05D, 0.01D, 8.0D, 1.0D), runtimeOf(200), impactOf(0), effectsOf("normal_antiair_he_shell", false, 3.0F), damageOf(20.0F),
                dualCannonOf(4.0D, 1.0D), dualImpactOf(4.0D, 1.5D));
    }

    public static DualCannonShellProperties normalApShellFallback() {
        return new DualCannonShellProperties(ballisticsOf(-0.05D, 0.01D, 8.0D, 7.0D), runtimeOf(200), impactOf(3), effectsOf("normal_ap_shell", false, 2.0F), damageOf(20.0F),
                dualCannonOf(4.0D, 1.0D), dualImpactOf(9.0D, 1.0D));
    }

    public static DualCannonShellProperties normalApbcShellFallback() {
        return new DualCannonShellProperties(ballisticsOf(-0.05D, 0.01D, 8.0D, 8.0D), runtimeOf(200), impactOf(4), effectsOf("normal_apbc_shell", false, 2.0F), damageOf(20.0F),
                dualCannonOf(4.0D, 1.0D), dualImpactOf(10.0D, 1.0D));
    }

    public static DualCannonShellProperties normalSapShellFallback() {
        return new DualCannonShellProperties(ballisticsOf(-0.05D, 0.01D, 8.0D, 4.0D), runtimeOf(200), impactOf(1), effectsOf("normal_sap_shell", false, 3.0F), damageOf(20.0F),
                dualCannonOf(4.0D, 1.0D), dualImpactOf(7.0D, 1.5D));
    }
}
