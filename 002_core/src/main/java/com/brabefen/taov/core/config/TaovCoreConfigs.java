/*
 * Declares the mod's server-side configuration spec and reacts when it is reloaded. A static
 * initializer builds one ModConfigSpec whose three sections (impact destruction, sub-level
 * collision, sub-level persistence) are exposed through the SERVER holder. register must be called
 * with the mod container and mod event bus to attach the spec and a reload listener. On reload of
 * this spec, configured impact profiles are refreshed and, when a server is running, sub-level
 * collision ignores are resynchronised.
 */
package com.brabefen.taov.core.config;

import com.brabefen.taov.core.foundation.runtime.collision.impact.ImpactProfileRegistry;
import com.brabefen.taov.core.foundation.runtime.sublevel.SubLevelCollisionIgnoreService;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class TaovCoreConfigs {
    /**
     * Typed accessors over the spec; each getter reads the current config value, so callers see
     * reloaded values on their next call.
     */
    public static final Server SERVER;
    private static final ModConfigSpec SERVER_SPEC;

    static {
        // Server must be constructed before build() so that every define call lands in the spec;
        // building first would produce a spec without these keys.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        SERVER = new Server(builder);
        SERVER_SPEC = builder.build();
    }

    private TaovCoreConfigs() {
    }

    /**
     * Attaches the spec as a SERVER-type config and subscribes the reload handler on the mod event
     * bus; a second call would register the handler again.
     */
    public static void register(ModContainer container, IEventBus modEventBus) {
        container.registerConfig(ModConfig.Type.SERVER, SERVER_SPEC);
        modEventBus.addListener(TaovCoreConfigs::onConfigReloaded);
    }

    /**
     * Reloading events can carry other configs of the mod, so the identity check limits the work
     * to this spec. Profiles are refreshed before collision state is pushed to the server.
     */
    private static void onConfigReloaded(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() != SERVER_SPEC) {
            return;
        }
        ImpactProfileRegistry.refreshConfiguredProfiles();
        // getCurrentServer is null when no server is running, and the collision sync is then
        // skipped; the profile refresh above still happens.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            SubLevelCollisionIgnoreService.syncAll(server);
        }
    }

    public static final class Server {
        public final ImpactDestruction impactDestruction;
        public final SubLevelCollision subLevelCollision;
        public final SubLevelPersistence subLevelPersistence;

        /**
         * Each push opens a named section and the matching pop closes it; a missing pop would nest
         * the following sections inside the previous one and change their config paths.
         */
        private Server(ModConfigSpec.Builder builder) {
            builder.push("impactDestruction");
            this.impactDestruction = new ImpactDestruction(builder);
            builder.pop();
            builder.push("subLevelCollision");
            this.subLevelCollision = new SubLevelCollision(builder);
            builder.pop();
            builder.push("subLevelPersistence");
            this.subLevelPersistence = new SubLevelPersistence(builder);
            builder.pop();
        }
    }

    public static final class SubLevelCollision {
        private final ModConfigSpec.BooleanValue disablePlayerCollision;

        private SubLevelCollision(ModConfigSpec.Builder builder) {
            disablePlayerCollision = builder
                    .comment("Disables collision between every player and Sable sub-level bodies.", "Vanilla world collision remains enabled.", "This setting overrides per-player collision-ignore commands.")
                    .define("disablePlayerCollision", false);
        }

        public boolean disablePlayerCollision() {
            return disablePlayerCollision.getAsBoolean();
        }
    }

    public enum SubLevelSavingMode {
        VANILLA,
        SHUTDOWN_ONLY
    }

    public static final class SubLevelPersistence {
        private final ModConfigSpec.EnumValue<SubLevelSavingMode> savingMode;

        private SubLevelPersistence(ModConfigSpec.Builder builder) {
            savingMode = builder
                    .comment("Controls when Sable sub-level data is saved.",
                            "VANILLA saves during autosaves and shutdown.",
                            "SHUTDOWN_ONLY skips periodic autosaves but still saves during a flush, such as normal server shutdown.")
                    .defineEnum("savingMode", SubLevelSavingMode.VANILLA);
        }

        public SubLevelSavingMode savingMode() {
            return savingMode.get();
        }
    }

    public static final class ImpactDestruction {
        private final ModConfigSpec.BooleanValue enabled;
        private final ModConfigSpec.BooleanValue requireFragileTag;
        private final ModConfigSpec.DoubleValue fragileMinimumNormalSpeed;
        private final ModConfigSpec.DoubleValue mediumMinimumNormalSpeed;
        private final ModConfigSpec.DoubleValue mediumImpulseCoefficient;

        /**
         * The spec bounds these values: both speeds lie in 0 to 1000 and the coefficient in 0 to
         * 1,000,000. With the defaults, a fragile block needs a normal speed of at least 0.5 and a
         * medium block at least 4.0. A medium block hit at 6.0 requests an impulse of 6.0 × 1.0 =
         * 6.0.
         */
        private ImpactDestruction(ModConfigSpec.Builder builder) {
            enabled = builder
                    .comment("Enables Taov Core body-to-world impact destruction.")
                    .define("enabled", false);
            requireFragileTag = builder
                    .comment("When true, only impact_fragile and impact_medium blocks are breakable.", "When false, blocks are fragile by default unless tagged impact_hard; impact_medium still applies.")
                    .define("requireFragileTag", true);
            fragileMinimumNormalSpeed = builder
                    .comment("Minimum normal impact speed required to destroy a fragile block.")
                    .defineInRange("fragileMinimumNormalSpeed", 0.5D, 0.0D, 1_000.0D);
            mediumMinimumNormalSpeed = builder
                    .comment("Minimum normal impact speed required to destroy a medium block.")
                    .defineInRange("mediumMinimumNormalSpeed", 4.0D, 0.0D, 1_000.0D);
            mediumImpulseCoefficient = builder
                    .comment("Reaction impulse coefficient for each destroyed medium block.", "Requested impulse equals normal impact speed multiplied by this coefficient.")
                    .defineInRange("mediumImpulseCoefficient", 1.0D, 0.0D, 1_000_000.0D);
        }

        public boolean enabled() {
            return enabled.getAsBoolean();
        }

        public boolean requireFragileTag() {
            return requireFragileTag.getAsBoolean();
        }

        public double fragileMinimumNormalSpeed() {
            return fragileMinimumNormalSpeed.getAsDouble();
        }

        public double mediumMinimumNormalSpeed() {
            return mediumMinimumNormalSpeed.getAsDouble();
        }

        public double mediumImpulseCoefficient() {
            return mediumImpulseCoefficient.getAsDouble();
        }
    }
}
