/*
 * Declares every server-side setting of the arcade module in one NeoForge config spec and exposes
 * each setting through a small typed holder object. The static initializer makes one builder and
 * passes it to the Server constructor, which pushes a named section for each of the six holders.
 * Each holder then defines its keys inside that section, and the spec is built only after all of
 * them exist. register hands the finished spec to the mod container as a SERVER config. Callers
 * then read values through getters that hold no copy of their own and delegate to the spec's value
 * objects on every call.
 */
package com.brabefen.taov.arcade.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class TaovArcadeConfigs {
    /**
     * Single shared entry point for all settings, assigned once in the static initializer; code
     * elsewhere reaches a value as SERVER.<section>.<getter>().
     */
    public static final Server SERVER;

    /**
     * Kept private so that the only way to attach it to the game is register, and the only way to
     * read values is through SERVER.
     */
    private static final ModConfigSpec SERVER_SPEC;

    static {
        // One builder is shared by every section, so all defined keys end up in the single spec
        // built below.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Server must be constructed before build is called, because build only includes the keys
        // already defined on the builder; swapping these two lines would produce a spec with no
        // entries.
        SERVER = new Server(builder);
        SERVER_SPEC = builder.build();
    }

    /**
     * Static holder only; the private constructor prevents instances.
     */
    private TaovArcadeConfigs() {
    }

    /**
     * Registers the spec as a SERVER-type config with the given mod container; SERVER and its
     * getters read values from this spec.
     */
    public static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, SERVER_SPEC);
    }

    /**
     * The config file stores the constant's name as text, so renaming or removing a constant makes
     * an existing file's cleanupStrategy value no longer match.
     */
    public enum DebrisCleanupStrategy {
        NONE,
        DELETE,
        DISASSEMBLE
    }

    /**
     * Groups the six sections; its fields are final and set once in the constructor, so the set of
     * sections cannot change after class initialization.
     */
    public static final class Server {
        public final ExplosionBoundary explosionBoundary;
        public final PenetrationBoundary penetrationBoundary;
        public final BodyImpactDestructionBoundary bodyImpactDestructionBoundary;
        public final CollisionActorDestruction collisionActorDestruction;
        public final ActorRelationReveal actorRelationReveal;
        public final ExplosionDebris explosionDebris;

        /**
         * Each push opens a named table and the matching pop closes it, so a holder's keys like
         * "enabled" become explosionBoundary.enabled and so on; a missing pop would nest every
         * later section inside the previous one. The push order also fixes the order of the
         * sections in the generated file.
         */
        private Server(ModConfigSpec.Builder builder) {
            builder.push("explosionBoundary");
            explosionBoundary = new ExplosionBoundary(builder);
            builder.pop();
            builder.push("penetrationBoundary");
            penetrationBoundary = new PenetrationBoundary(builder);
            builder.pop();
            builder.push("bodyImpactDestructionBoundary");
            bodyImpactDestructionBoundary = new BodyImpactDestructionBoundary(builder);
            builder.pop();
            builder.push("collisionActorDestruction");
            collisionActorDestruction = new CollisionActorDestruction(builder);
            builder.pop();
            builder.push("actorRelationReveal");
            actorRelationReveal = new ActorRelationReveal(builder);
            builder.pop();
            builder.push("explosionDebris");
            explosionDebris = new ExplosionDebris(builder);
            builder.pop();
        }
    }

    /**
     * Three boolean switches read together by explosion handling elsewhere: whether the arena
     * check applies, whether block damage is allowed outside a match, and whether the check covers
     * Y as well as X/Z.
     */
    public static final class ExplosionBoundary {
        private final ModConfigSpec.BooleanValue enabled;
        private final ModConfigSpec.BooleanValue allowBlockDamageWithoutMatch;
        private final ModConfigSpec.BooleanValue fullContain;

        /**
         * Keys are defined relative to the section pushed by Server, and the translation strings
         * mirror that section.key path so config screens can label each entry.
         */
        private ExplosionBoundary(ModConfigSpec.Builder builder) {
            enabled = builder
                .comment(
                    "When enabled, explosions during an active Arcade match only affect the world",
                    "if the explosion center is inside the active arena main area.",
                    "Explosions centered outside the active arena have their affected blocks and entities cleared.",
                    "This does not check whether an explosion centered inside the arena reaches outside the arena."
                )
                .translation("taov_arcade.configuration.explosionBoundary.enabled")
                .define("enabled", false);
            allowBlockDamageWithoutMatch = builder
                .comment(
                    "When explosion boundary is enabled, controls whether explosions may destroy blocks",
                    "while no Arcade match is active.",
                    "Set this to false to make explosions destroy blocks only during a match and only inside the active arena."
                )
                .translation("taov_arcade.configuration.explosionBoundary.allowBlockDamageWithoutMatch")
                .define("allowBlockDamageWithoutMatch", true);
            fullContain = builder
                .comment(
                    "When enabled, explosion block damage must be inside the active arena main area",
                    "on all three axes. When disabled, only the explosion X/Z position is checked."
                )
                .translation("taov_arcade.configuration.explosionBoundary.fullContain")
                .define("fullContain", true);
        }

        /**
         * Reads the current value from the spec on every call instead of caching it, so each call
         * returns whatever the spec currently holds.
         */
        public boolean enabled() {
            return enabled.getAsBoolean();
        }

        /**
         * Only meaningful together with enabled(), per the key's own description; this getter
         * itself returns the raw flag whatever enabled() says.
         */
        public boolean allowBlockDamageWithoutMatch() {
            return allowBlockDamageWithoutMatch.getAsBoolean();
        }

        public boolean fullContain() {
            return fullContain.getAsBoolean();
        }
    }

    /**
     * Same three-flag shape and defaults as ExplosionBoundary (off, allow without match, full 3D
     * containment), applied to projectile penetration damage instead of explosions.
     */
    public static final class PenetrationBoundary {
        private final ModConfigSpec.BooleanValue enabled;
        private final ModConfigSpec.BooleanValue allowBlockDamageWithoutMatch;
        private final ModConfigSpec.BooleanValue fullContain;

        /**
         * Defaults are off for enabled and on for the other two, so a fresh config changes nothing
         * until enabled is turned on.
         */
        private PenetrationBoundary(ModConfigSpec.Builder builder) {
            enabled = builder
                .comment(
                    "When enabled, Shaolib-Munitions projectile penetration may only destroy blocks",
                    "inside the active Arcade arena while an Arcade match is active.",
                    "When no match is active, allowBlockDamageWithoutMatch controls whether penetration may destroy blocks."
                )
                .translation("taov_arcade.configuration.penetrationBoundary.enabled")
                .define("enabled", false);
            allowBlockDamageWithoutMatch = builder
                .comment(
                    "When penetration boundary is enabled, controls whether projectile penetration may destroy blocks",
                    "while no Arcade match is active.",
                    "Set this to false to make penetration destroy blocks only during a match and only inside the active arena."
                )
                .translation("taov_arcade.configuration.penetrationBoundary.allowBlockDamageWithoutMatch")
                .define("allowBlockDamageWithoutMatch", true);
            fullContain = builder
                .comment(
                    "When enabled, penetration block damage must be inside the active arena main area",
                    "on all three axes. When disabled, only the X/Z position is checked."
                )
                .translation("taov_arcade.configuration.penetrationBoundary.fullContain")
                .define("fullContain", true);
        }

        public boolean enabled() {
            return enabled.getAsBoolean();
        }

        public boolean allowBlockDamageWithoutMatch() {
            return allowBlockDamageWithoutMatch.getAsBoolean();
        }

        /**
         * When true the caller is expected to test all three axes; when false only X and Z, which
         * lets damage at any height above or below the arena footprint pass.
         */
        public boolean fullContain() {
            return fullContain.getAsBoolean();
        }
    }

    /**
     * Third copy of the boundary triple, here gating body-impact destruction; the key names match
     * the other two sections so the sections can be handled the same way.
     */
    public static final class BodyImpactDestructionBoundary {
        private final ModConfigSpec.BooleanValue enabled;
        private final ModConfigSpec.BooleanValue allowBlockDamageWithoutMatch;
        private final ModConfigSpec.BooleanValue fullContain;

        /**
         * Unlike the other two boundary sections, the allowBlockDamageWithoutMatch description
         * here omits the sentence about setting it to false, but the default and meaning are the
         * same.
         */
        private BodyImpactDestructionBoundary(ModConfigSpec.Builder builder) {
            enabled = builder
                .comment(
                    "When enabled, Taov Core body-impact destruction may only destroy world blocks",
                    "inside the active Arcade arena while an Arcade match is active.",
                    "When no match is active, allowBlockDamageWithoutMatch controls whether impact destruction may destroy blocks."
                )
                .translation("taov_arcade.configuration.bodyImpactDestructionBoundary.enabled")
                .define("enabled", false);
            allowBlockDamageWithoutMatch = builder
                .comment(
                    "When body-impact destruction boundary is enabled, controls whether body impacts may destroy blocks",
                    "while no Arcade match is active."
                )
                .translation("taov_arcade.configuration.bodyImpactDestructionBoundary.allowBlockDamageWithoutMatch")
                .define("allowBlockDamageWithoutMatch", true);
            fullContain = builder
                .comment(
                    "When enabled, body-impact destruction block damage must be inside the active arena main area",
                    "on all three axes. When disabled, only the X/Z position is checked."
                )
                .translation("taov_arcade.configuration.bodyImpactDestructionBoundary.fullContain")
                .define("fullContain", true);
        }

        public boolean enabled() {
            return enabled.getAsBoolean();
        }

        public boolean allowBlockDamageWithoutMatch() {
            return allowBlockDamageWithoutMatch.getAsBoolean();
        }

        public boolean fullContain() {
            return fullContain.getAsBoolean();
        }
    }

    /**
     * Single-value section holding the speed cutoff that the destroy-on-high-speed-collision tag
     * is compared against.
     */
    public static final class CollisionActorDestruction {
        private final ModConfigSpec.DoubleValue normalClosingSpeedThreshold;

        private CollisionActorDestruction(ModConfigSpec.Builder builder) {
            // The spec accepts values from 0 to 100000 with a default of 32; a threshold of 0
            // combined with the strictly-greater rule still spares collisions whose closing speed
            // is exactly 0.
            normalClosingSpeedThreshold = builder
                .comment(
                    "Minimum collision normal closing speed required for",
                    "arcade:destroy_on_high_speed_collision to destroy an actor.",
                    "The collision must be strictly faster than this value."
                )
                .translation("taov_arcade.configuration.collisionActorDestruction.normalClosingSpeedThreshold")
                .defineInRange("normalClosingSpeedThreshold", 32.0D, 0.0D, 100000.0D);
        }

        /**
         * Returns the raw threshold; the strict "faster than" comparison is left to the caller, so
         * a closing speed of exactly 32.0 with the default does not qualify.
         */
        public double normalClosingSpeedThreshold() {
            return normalClosingSpeedThreshold.getAsDouble();
        }
    }

    /**
     * Holds the half-angle of the reveal cone; the full opening is twice this value, so the
     * default 30 gives a 60-degree cone.
     */
    public static final class ActorRelationReveal {
        private final ModConfigSpec.DoubleValue halfAngleDegrees;

        private ActorRelationReveal(ModConfigSpec.Builder builder) {
            // The range stops at 180 because a half-angle of 180 already covers every direction,
            // while 0 narrows the cone to a single line of sight.
            halfAngleDegrees = builder
                    .comment(
                            "Half-angle of the server-side view cone used to reveal friendly and neutral Arcade actors.",
                            "Only the actor anchor body is used for acquisition; occlusion is not checked."
                    )
                    .translation("taov_arcade.configuration.actorRelationReveal.halfAngleDegrees")
                    .defineInRange("halfAngleDegrees", 30.0D, 0.0D, 180.0D);
        }

        public double halfAngleDegrees() {
            return halfAngleDegrees.getAsDouble();
        }
    }

    /**
     * Settings for turning explosion-destroyed blocks into physics debris and later removing it,
     * grouped so the debris code reads them from one object.
     */
    public static final class ExplosionDebris {
        private final ModConfigSpec.BooleanValue enabled;
        private final ModConfigSpec.IntValue maxBlocksPerExplosion;
        private final ModConfigSpec.IntValue maxFragmentsPerExplosion;
        private final ModConfigSpec.IntValue minFragmentBlocks;
        private final ModConfigSpec.IntValue maxFragmentBlocks;
        private final ModConfigSpec.DoubleValue lowDamageTargetFragmentBlocks;
        private final ModConfigSpec.DoubleValue highDamageTargetFragmentBlocks;
        private final ModConfigSpec.DoubleValue targetBlocksPerFragment;
        private final ModConfigSpec.DoubleValue fragmentSizeVariance;
        private final ModConfigSpec.DoubleValue speedScale;
        private final ModConfigSpec.DoubleValue minDebrisSpeed;
        private final ModConfigSpec.DoubleValue upwardBias;
        private final ModConfigSpec.IntValue cleanupDelayTicks;
        private final ModConfigSpec.EnumValue<DebrisCleanupStrategy> cleanupStrategy;
        private final ModConfigSpec.BooleanValue cleanupOnMatchEnd;

        /**
         * All fifteen keys are defined under the explosionDebris section; the int and double
         * limits below are checked per key, with no rule here linking one key's value to another.
         */
        private ExplosionDebris(ModConfigSpec.Builder builder) {
            enabled = builder
                    .comment("When enabled, eligible blocks destroyed by modified explosions may be rebuilt as Sable physics debris.")
                    .translation("taov_arcade.configuration.explosionDebris.enabled")
                    .define("enabled", true);
            // Bounds how many blocks are sampled, and so the cost per blast; 0 is allowed and
            // leaves no blocks to sample.
            maxBlocksPerExplosion = builder
                    .comment("Maximum destroyed solid blocks sampled from one explosion for debris generation.")
                    .translation("taov_arcade.configuration.explosionDebris.maxBlocksPerExplosion")
                    .defineInRange("maxBlocksPerExplosion", 768, 0, 8192);
            // Accepts 0, which allows no debris sub-levels for an explosion even when enabled is
            // true.
            maxFragmentsPerExplosion = builder
                    .comment("Hard cap on debris sub-levels created by one explosion.")
                    .translation("taov_arcade.configuration.explosionDebris.maxFragmentsPerExplosion")
                    .defineInRange("maxFragmentsPerExplosion", 32, 0, 512);
            // Each of minFragmentBlocks and maxFragmentBlocks is range-checked on its own, so a
            // file may set the minimum above the maximum and both values are returned as set.
            minFragmentBlocks = builder
                    .comment("Minimum number of blocks required for a generated debris fragment.")
                    .translation("taov_arcade.configuration.explosionDebris.minFragmentBlocks")
                    .defineInRange("minFragmentBlocks", 4, 1, 256);
            maxFragmentBlocks = builder
                    .comment("Maximum number of blocks a generated debris fragment tries to grow to.")
                    .translation("taov_arcade.configuration.explosionDebris.maxFragmentBlocks")
                    .defineInRange("maxFragmentBlocks", 28, 1, 512);
            lowDamageTargetFragmentBlocks = builder
                    .comment("Target fragment size for lower-damage regions; higher values make larger debris chunks.")
                    .translation("taov_arcade.configuration.explosionDebris.lowDamageTargetFragmentBlocks")
                    .defineInRange("lowDamageTargetFragmentBlocks", 18.0D, 1.0D, 512.0D);
            highDamageTargetFragmentBlocks = builder
                    .comment("Target fragment size for high-damage regions near the blast; higher values make larger debris chunks.")
                    .translation("taov_arcade.configuration.explosionDebris.highDamageTargetFragmentBlocks")
                    .defineInRange("highDamageTargetFragmentBlocks", 7.0D, 1.0D, 512.0D);
            // Worked example with defaults: 768 sampled blocks divided by 14 is about 54.9, so
            // about 55 fragments would be kept; the lower bound of 1 keeps this divisor from being
            // zero.
            targetBlocksPerFragment = builder
                    .comment(
                            "Controls the final number of retained fragments.",
                            "The service keeps roughly sampledBlockCount divided by this value.",
                            "Higher values create fewer debris sub-levels."
                    )
                    .translation("taov_arcade.configuration.explosionDebris.targetBlocksPerFragment")
                    .defineInRange("targetBlocksPerFragment", 14.0D, 1.0D, 512.0D);
            // With 0 the random spread disappears and sizes follow the low/high damage targets;
            // the upper bound of 2 limits how extreme the spread can get.
            fragmentSizeVariance = builder
                    .comment(
                            "Log-normal random size variance for generated fragments.",
                            "0 makes fragment sizes more uniform; higher values create more size spread."
                    )
                    .translation("taov_arcade.configuration.explosionDebris.fragmentSizeVariance")
                    .defineInRange("fragmentSizeVariance", 0.4D, 0.0D, 2.0D);
            speedScale = builder
                    .comment("Base explosion debris launch speed multiplier.")
                    .translation("taov_arcade.configuration.explosionDebris.speedScale")
                    .defineInRange("speedScale", 40.0D, 0.0D, 10000.0D);
            // Acts as a floor below the scaled launch speed, so even weakly pushed fragments move
            // at 5.25 by default.
            minDebrisSpeed = builder
                    .comment("Minimum launch speed applied to any generated debris fragment.")
                    .translation("taov_arcade.configuration.explosionDebris.minDebrisSpeed")
                    .defineInRange("minDebrisSpeed", 5.25D, 0.0D, 10000.0D);
            // The only debris value allowed to go negative; a negative bias tilts launch
            // directions downward instead of upward.
            upwardBias = builder
                    .comment("Upward direction bias added to debris launch directions.")
                    .translation("taov_arcade.configuration.explosionDebris.upwardBias")
                    .defineInRange("upwardBias", 0.3D, -10.0D, 10.0D);
            // Measured in server ticks at 20 per second: the default 20 * 45 = 900 ticks is 45
            // seconds, and the maximum 20 * 60 * 60 = 72000 ticks is one hour.
            cleanupDelayTicks = builder
                    .comment(
                            "How long explosion debris remains before automatic cleanup runs.",
                            "Set to 0 to make cleanup eligible on the next server tick.",
                            "This is ignored when cleanupStrategy is NONE."
                    )
                    .translation("taov_arcade.configuration.explosionDebris.cleanupDelayTicks")
                    .defineInRange("cleanupDelayTicks", 20 * 45, 0, 20 * 60 * 60);
            // Defaults to DELETE, so debris is removed after the delay unless the file chooses
            // another strategy.
            cleanupStrategy = builder
                    .comment(
                            "Automatic cleanup behavior for expired explosion debris.",
                            "DELETE removes the debris sub-level.",
                            "DISASSEMBLE best-effort writes loaded debris blocks back into the world before removing the sub-level.",
                            "NONE disables time-based cleanup."
                    )
                    .translation("taov_arcade.configuration.explosionDebris.cleanupStrategy")
                    .defineEnum("cleanupStrategy", DebrisCleanupStrategy.DELETE);
            // Independent of cleanupStrategy; match-end deletion is its own switch, separate from
            // the timed cleanup.
            cleanupOnMatchEnd = builder
                    .comment("When enabled, active explosion debris is deleted when an Arcade match closes.")
                    .translation("taov_arcade.configuration.explosionDebris.cleanupOnMatchEnd")
                    .define("cleanupOnMatchEnd", true);
        }

        public boolean enabled() {
            return enabled.getAsBoolean();
        }

        public int maxBlocksPerExplosion() {
            return maxBlocksPerExplosion.getAsInt();
        }

        public int maxFragmentsPerExplosion() {
            return maxFragmentsPerExplosion.getAsInt();
        }

        public int minFragmentBlocks() {
            return minFragmentBlocks.getAsInt();
        }

        public int maxFragmentBlocks() {
            return maxFragmentBlocks.getAsInt();
        }

        public double lowDamageTargetFragmentBlocks() {
            return lowDamageTargetFragmentBlocks.getAsDouble();
        }

        public double highDamageTargetFragmentBlocks() {
            return highDamageTargetFragmentBlocks.getAsDouble();
        }

        public double targetBlocksPerFragment() {
            return targetBlocksPerFragment.getAsDouble();
        }

        public double fragmentSizeVariance() {
            return fragmentSizeVariance.getAsDouble();
        }

        public double speedScale() {
            return speedScale.getAsDouble();
        }

        public double minDebrisSpeed() {
            return minDebrisSpeed.getAsDouble();
        }

        public double upwardBias() {
            return upwardBias.getAsDouble();
        }

        /**
         * Widened from the stored int to long so tick arithmetic with game-time counters can use
         * it directly; the value still never exceeds 72000.
         */
        public long cleanupDelayTicks() {
            return cleanupDelayTicks.getAsInt();
        }

        /**
         * Returns the enum constant parsed from the file, using get() because the value is an enum
         * rather than a primitive.
         */
        public DebrisCleanupStrategy cleanupStrategy() {
            return cleanupStrategy.get();
        }

        public boolean cleanupOnMatchEnd() {
            return cleanupOnMatchEnd.getAsBoolean();
        }
    }
}
