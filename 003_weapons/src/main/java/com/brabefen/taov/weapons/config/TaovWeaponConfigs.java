/*
 * Defines the mod's server-side config spec once, in a static initializer, and exposes typed
 * getters over its values. The static block creates a builder, lets the nested Server constructor
 * define every section and value on it, then freezes the result into SERVER_SPEC. register
 * attaches that spec to the mod container as a SERVER config. The getters read the spec value on
 * each call, so callers see whatever the config system has currently loaded. Sections are
 * cbcMountedCannonReplacement at the top level, and a blocks section that holds
 * playerCannonController and tacticalMap.
 */
package com.brabefen.taov.weapons.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class TaovWeaponConfigs {
    public static final Server SERVER;
    private static final ModConfigSpec SERVER_SPEC;

    static {
        // Server has to define all values on this builder before build() runs, because the built
        // spec only holds what was defined by then; SERVER and SERVER_SPEC therefore come from the
        // same builder.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        SERVER = new Server(builder);
        SERVER_SPEC = builder.build();
    }

    /**
     * No instances; all access goes through the static fields and register.
     */
    private TaovWeaponConfigs() {
    }

    /**
     * Registers the built spec as a SERVER-type config on the given container.
     */
    public static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, SERVER_SPEC);
    }

    public static final class Server {
        public final CbcMountedCannonReplacement cbcMountedCannonReplacement;
        public final PlayerCannonController playerCannonController;
        public final TacticalMap tacticalMap;

        /**
         * Each push opens a nested section, and the next pop closes it, so value paths come out
         * as, e.g., blocks.playerCannonController.maxNormalCannons, which matches the translation
         * keys used below.
         */
        private Server(ModConfigSpec.Builder builder) {
            builder.push("cbcMountedCannonReplacement");
            this.cbcMountedCannonReplacement = new CbcMountedCannonReplacement(builder);
            builder.pop();

            builder.push("blocks");
            builder.push("playerCannonController");
            this.playerCannonController = new PlayerCannonController(builder);
            builder.pop();
            builder.push("tacticalMap");
            this.tacticalMap = new TacticalMap(builder);
            builder.pop();
            // This closes the outer "blocks" section; without it, any section added after this
            // would nest under blocks.
            builder.pop();
        }
    }

    public static final class CbcMountedCannonReplacement {
        private final ModConfigSpec.BooleanValue enabled;

        private CbcMountedCannonReplacement(ModConfigSpec.Builder builder) {
            // Defaults to false, so replacement is off until a server enables it.
            this.enabled = builder.comment(
                            "When enabled, Taov Weapons replaces mapped CBC mounted cannon projectiles",
                            "with Shaolib-Munitions projectiles as they are spawned.",
                            "Unmapped projectiles and CBC More Shells dual cannon projectiles keep the original CBC behavior.")
                    .translation("taov_weapons.configuration.cbcMountedCannonReplacement.enabled")
                    .define("enabled", false);
        }

        public boolean enabled() {
            return this.enabled.getAsBoolean();
        }
    }

    public static final class PlayerCannonController {
        private final ModConfigSpec.IntValue maxNormalCannons;
        private final ModConfigSpec.IntValue maxHorizontalCannons;
        private final ModConfigSpec.DoubleValue kineticPowerDivisor;
        private final ModConfigSpec.IntValue minConnectionDivisor;
        private final ModConfigSpec.DoubleValue maxRotationSpeed;
        private final ModConfigSpec.DoubleValue horizontalRotationMultiplier;

        private PlayerCannonController(ModConfigSpec.Builder builder) {
            // Values loaded outside the range fail its check; the default of 9 lies inside 1 to
            // 256.
            this.maxNormalCannons = builder.comment("Maximum linked cannons for the player sight fire controller in normal mode.")
                    .translation("taov_weapons.configuration.blocks.playerCannonController.maxNormalCannons")
                    .defineInRange("maxNormalCannons", 9, 1, 256);
            this.maxHorizontalCannons = builder.comment("Maximum linked cannons for the player sight fire controller in horizontal mode.")
                    .translation("taov_weapons.configuration.blocks.playerCannonController.maxHorizontalCannons")
                    .defineInRange("maxHorizontalCannons", 16, 1, 256);
            // The lower bound of 1.0 keeps this divisor from being zero or negative.
            this.kineticPowerDivisor = builder.comment("Divisor used to convert kinetic stress power into cannon rotation speed.")
                    .translation("taov_weapons.configuration.blocks.playerCannonController.kineticPowerDivisor")
                    .defineInRange("kineticPowerDivisor", 48.0D, 1.0D, 1_000_000_000.0D);
            // The lower bound of 1 keeps the divisor positive.
            this.minConnectionDivisor = builder.comment("Minimum divisor used when splitting kinetic power across linked cannons.")
                    .translation("taov_weapons.configuration.blocks.playerCannonController.minConnectionDivisor")
                    .defineInRange("minConnectionDivisor", 2, 1, 256);
            // A value of 0.0 is allowed here, unlike the divisors.
            this.maxRotationSpeed = builder.comment("Maximum cannon rotation speed produced by the kinetic portal.")
                    .translation("taov_weapons.configuration.blocks.playerCannonController.maxRotationSpeed")
                    .defineInRange("maxRotationSpeed", 128.0D, 0.0D, 1_000_000.0D);
            this.horizontalRotationMultiplier = builder.comment("Rotation speed multiplier when horizontal mode is enabled.")
                    .translation("taov_weapons.configuration.blocks.playerCannonController.horizontalRotationMultiplier")
                    .defineInRange("horizontalRotationMultiplier", 2.0D, 0.0D, 1_000_000.0D);
        }

        /**
         * Each getter reads the live spec value rather than a cached copy.
         */
        public int maxNormalCannons() {
            return this.maxNormalCannons.getAsInt();
        }

        public int maxHorizontalCannons() {
            return this.maxHorizontalCannons.getAsInt();
        }

        public double kineticPowerDivisor() {
            return this.kineticPowerDivisor.getAsDouble();
        }

        public int minConnectionDivisor() {
            return this.minConnectionDivisor.getAsInt();
        }

        public double maxRotationSpeed() {
            return this.maxRotationSpeed.getAsDouble();
        }

        public double horizontalRotationMultiplier() {
            return this.horizontalRotationMultiplier.getAsDouble();
        }
    }

    public static final class TacticalMap {
        private final ModConfigSpec.BooleanValue allowTargetChunkLoad;

        /**
         * Defaults to false, so chunk loading for target Y stays off unless enabled.
         */
        private TacticalMap(ModConfigSpec.Builder builder) {
            this.allowTargetChunkLoad = builder.comment(
                            "When enabled, Tactical Map target Y resolution may load chunks to sample WORLD_SURFACE.",
                            "When disabled, unresolved targets keep a one-time fallback Y until the target chunk is already loaded.")
                    .translation("taov_weapons.configuration.blocks.tacticalMap.allowTargetChunkLoad")
                    .define("allowTargetChunkLoad", false);
        }

        public boolean allowTargetChunkLoad() {
            return this.allowTargetChunkLoad.getAsBoolean();
        }
    }
}
