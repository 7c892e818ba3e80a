/*
 * Registers the /taov_core command tree on the NeoForge event bus and turns each subcommand into a
 * call on the buoyancy, contact telemetry, impact destruction or sublevel collision services,
 * replying to the source in chat. Subcommands that act on what the player looks at ray-cast 64
 * blocks and map the hit block to a non-ground physics body through SynaxisPhysics. Position and
 * UUID queries resolve the body in the source's own level. Telemetry runs per level as start,
 * status, stop and dump, where dump stops recording, drains the data and writes a CSV under the
 * game directory. Handlers return 1 on success and 0 on rejected input or a caught failure, most
 * failures arriving as chat text.
 */
package com.brabefen.taov.core.foundation.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.core.config.TaovCoreConfigs;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyMode;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyQueryResult;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancySample;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyWorkload;
import com.brabefen.taov.core.foundation.runtime.buoyancy.SimplifiedBuoyancyProfile;
import com.brabefen.taov.core.foundation.runtime.buoyancy.TaovBuoyancy;
import com.brabefen.taov.core.foundation.runtime.buoyancy.telemetry.BuoyancyTelemetryReport;
import com.brabefen.taov.core.foundation.runtime.buoyancy.telemetry.BuoyancyTelemetrySnapshot;
import com.brabefen.taov.core.foundation.runtime.buoyancy.telemetry.BuoyancyTelemetryStatus;
import com.brabefen.taov.core.foundation.runtime.buoyancy.telemetry.TaovBuoyancyTelemetry;
import com.brabefen.taov.core.foundation.runtime.collision.impact.ImpactDestructionService;
import com.brabefen.taov.core.foundation.runtime.collision.impact.ImpactProfileRegistry;
import com.brabefen.taov.core.foundation.runtime.collision.telemetry.ContactTelemetryReport;
import com.brabefen.taov.core.foundation.runtime.collision.telemetry.ContactTelemetrySample;
import com.brabefen.taov.core.foundation.runtime.collision.telemetry.ContactTelemetrySnapshot;
import com.brabefen.taov.core.foundation.runtime.collision.telemetry.ContactTelemetryStatus;
import com.brabefen.taov.core.foundation.runtime.collision.telemetry.TaovContactTelemetry;
import com.brabefen.taov.core.foundation.runtime.sublevel.SubLevelCollisionIgnoreService;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * A static holder with no instances. registerEvents is the only public entry point, and every
 * other method is reached through the command tree that register builds.
 */
public final class TaovCoreCommands {
    /**
     * Upper bound on the dust particles one contact dump spawns. showContactTelemetryParticles
     * derives its sampling stride from this value.
     */
    private static final int MAX_TELEMETRY_PARTICLES = 512;
    /**
     * Three dust styles grade contact points by force relative to the largest normal force in the
     * dump: small light-blue particles for low force, yellow for medium, and the largest red ones
     * for high.
     */
    private static final DustParticleOptions LOW_FORCE_CONTACT    =
        new DustParticleOptions(new Vector3f(0.10F, 0.80F, 1.00F), 0.70F);
    private static final DustParticleOptions MEDIUM_FORCE_CONTACT =
        new DustParticleOptions(new Vector3f(1.00F, 0.85F, 0.10F), 0.85F);
    /**
     * Used when a sample's force is at least 0.67 of the maximum. The band from 0.33 to 0.67 uses
     * the medium style, and anything below it uses the low style.
     */
    private static final DustParticleOptions HIGH_FORCE_CONTACT   =
        new DustParticleOptions(new Vector3f(1.00F, 0.15F, 0.05F), 1.00F);
    /**
     * Set once registerEvents has added the listener, so that repeated calls don't subscribe
     * register a second time and build the tree twice per event.
     */
    private static boolean registered;

    private TaovCoreCommands() {
    }

    /**
     * Idempotent: the first call subscribes register to RegisterCommandsEvent, and later calls
     * return immediately.
     */
    public static void registerEvents() {
        if (registered) {
            return;
        }
        registered = true;
        // The listener runs on each RegisterCommandsEvent, so the tree is rebuilt whenever the
        // server builds a fresh command dispatcher.
        NeoForge.EVENT_BUS.addListener(TaovCoreCommands::register);
    }

    /**
     * Builds the whole tree in a single register call. The buoyancy, contact_telemetry and impact
     * branches require permission level 2. Brigadier enforces the argument bounds before any
     * handler runs: steps must lie between 1 and the telemetry's MAX_STEPS, and coefficients must
     * be at least 0.
     */
    private static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The word target appears in three branches. buoyancy target queries the looked-at body,
        // buoyancy telemetry target start records one body, and contact_telemetry target start
        // records that body's contacts. buoyancy telemetry start without target passes a null body
        // and records every body. Workload words are parsed inside the lambdas, so an unknown word
        // returns 0 before any player lookup.
        dispatcher.register(Commands.literal("taov_core")
            .then(Commands.literal("sublevel_collision_ignore")
                .executes(TaovCoreCommands::toggleSubLevelCollisionIgnore)
                .then(Commands.argument("enabled", BoolArgumentType.bool())
                    .executes(TaovCoreCommands::setSubLevelCollisionIgnore)))
            .then(Commands.literal("buoyancy")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("mode")
                    .then(Commands.argument("mode", StringArgumentType.word())
                        .executes(TaovCoreCommands::setBuoyancyMode)))
                .then(Commands.literal("target_profile")
                    .then(Commands.literal("clear")
                        .executes(TaovCoreCommands::clearTargetSimplifiedBuoyancyProfile))
                    .then(Commands.argument("damping_enabled", BoolArgumentType.bool())
                        .then(Commands.argument("buoyancy_coefficient", DoubleArgumentType.doubleArg(0.0))
                            .then(Commands.argument("damping_coefficient", DoubleArgumentType.doubleArg(0.0))
                                .executes(TaovCoreCommands::setTargetSimplifiedBuoyancyProfile)))))
                .then(Commands.literal("telemetry")
                .then(Commands.literal("start")
                    .executes(context -> startBuoyancyTelemetry(context, null, BuoyancyWorkload.FULL, TaovBuoyancyTelemetry.DEFAULT_STEPS))
                    .then(Commands.argument("workload", StringArgumentType.word())
                        .executes(context -> startBuoyancyTelemetry(context, null, buoyancyWorkload(context), TaovBuoyancyTelemetry.DEFAULT_STEPS))
                        .then(Commands.argument("steps", IntegerArgumentType.integer(1, TaovBuoyancyTelemetry.MAX_STEPS))
                            .executes(context -> startBuoyancyTelemetry(
                                context,
                                null,
                                buoyancyWorkload(context),
                                IntegerArgumentType.getInteger(context, "steps")
                            )))))
                .then(Commands.literal("target")
                    .then(Commands.literal("start")
                        .executes(context -> startTargetBuoyancyTelemetry(context, BuoyancyWorkload.FULL, TaovBuoyancyTelemetry.DEFAULT_STEPS))
                        .then(Commands.argument("workload", StringArgumentType.word())
                            .executes(context -> startTargetBuoyancyTelemetry(context, buoyancyWorkload(context), TaovBuoyancyTelemetry.DEFAULT_STEPS))
                            .then(Commands.argument("steps", IntegerArgumentType.integer(1, TaovBuoyancyTelemetry.MAX_STEPS))
                                .executes(context -> startTargetBuoyancyTelemetry(
                                    context,
                                    buoyancyWorkload(context),
                                    IntegerArgumentType.getInteger(context, "steps")
                                ))))))
                .then(Commands.literal("status")
                    .executes(TaovCoreCommands::buoyancyTelemetryStatus))
                .then(Commands.literal("stop")
                    .executes(TaovCoreCommands::stopBuoyancyTelemetry))
                .then(Commands.literal("dump")
                    .executes(TaovCoreCommands::dumpBuoyancyTelemetry)))
                .then(Commands.literal("target")
                    .executes(TaovCoreCommands::queryTargetBuoyancy))
                .then(Commands.literal("here")
                    .executes(TaovCoreCommands::queryHereBuoyancy))
                .then(Commands.literal("at")
                    .then(Commands.argument("pos", Vec3Argument.vec3())
                        .executes(TaovCoreCommands::queryPositionBuoyancy)))
                .then(Commands.literal("body")
                    .then(Commands.argument("body_id", StringArgumentType.word())
                        .executes(TaovCoreCommands::queryBodyBuoyancy))))
            .then(Commands.literal("contact_telemetry")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("target")
                    .then(Commands.literal("start")
                        .executes(context -> startTargetContactTelemetry(context, TaovContactTelemetry.DEFAULT_STEPS))
                        .then(Commands.argument("steps", IntegerArgumentType.integer(1, TaovContactTelemetry.MAX_STEPS))
                            .executes(context -> startTargetContactTelemetry(
                                context,
                                IntegerArgumentType.getInteger(context, "steps")
                            )))))
                .then(Commands.literal("status")
                    .executes(TaovCoreCommands::contactTelemetryStatus))
                .then(Commands.literal("stop")
                    .executes(TaovCoreCommands::stopContactTelemetry))
                .then(Commands.literal("dump")
                    .executes(TaovCoreCommands::dumpContactTelemetry)))
            .then(Commands.literal("impact")
                .requires(source -> source.hasPermission(2))
                .executes(TaovCoreCommands::impactStatus)
                .then(Commands.literal("enabled")
                    .executes(TaovCoreCommands::impactStatus)
                    .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(TaovCoreCommands::setImpactEnabled)))
                .then(Commands.literal("stats")
                    .executes(TaovCoreCommands::impactStats))));
    }

    /**
     * Flips the calling player's ignore flag and reports the state the service returns. This
     * branch has no permission check, so any player source may use it.
     */
    private static int toggleSubLevelCollisionIgnore(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        // Throws CommandSyntaxException for a non-player source such as the console, and Brigadier
        // reports that as a command error.
        ServerPlayer player = context.getSource().getPlayerOrException();
        boolean ignored = SubLevelCollisionIgnoreService.toggle(player);
        sendState(context.getSource(), ignored);
        return 1;
    }

    /**
     * Sets the flag from the enabled argument but reports the value the service returns rather
     * than the requested one, so the reply shows the state actually in force.
     */
    private static int setSubLevelCollisionIgnore(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        boolean ignored = BoolArgumentType.getBool(context, "enabled");
        boolean effectiveIgnored = SubLevelCollisionIgnoreService.set(player, ignored);
        sendState(context.getSource(), effectiveIgnored);
        return 1;
    }

    /**
     * Sends with broadcast set to false, so other operators don't see the reply. The supplier
     * builds the text only when it is needed.
     */
    private static void sendState(CommandSourceStack source, boolean ignored) {
        source.sendSuccess(
            () -> Component.literal("[Taov Core] sublevel collision ignore: " + (ignored ? "enabled" : "disabled")),
            false
        );
    }

    /**
     * Combines two sources. The enabled word comes from ImpactProfileRegistry at runtime, while
     * the tag requirement and the three limits come from the server config, printed to four
     * decimals.
     */
    private static int impactStatus(CommandContext<CommandSourceStack> context) {
        TaovCoreConfigs.ImpactDestruction config = TaovCoreConfigs.SERVER.impactDestruction;
        send(context.getSource(), "[Taov Core] impact destruction: "
            + (ImpactProfileRegistry.enabled() ? "enabled" : "disabled")
            + " requireFragileTag=" + config.requireFragileTag()
            + " fragileMinSpeed=" + formatDouble(config.fragileMinimumNormalSpeed())
            + " mediumMinSpeed=" + formatDouble(config.mediumMinimumNormalSpeed())
            + " mediumImpulseCoefficient=" + formatDouble(config.mediumImpulseCoefficient()));
        return 1;
    }

    /**
     * A RuntimeException from the registry is turned into a chat message and result 0 rather than
     * failing the command.
     */
    private static int setImpactEnabled(CommandContext<CommandSourceStack> context) {
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        try {
            ImpactProfileRegistry.setRuntimeEnabled(enabled);
            send(context.getSource(), "[Taov Core] impact destruction: " + (enabled ? "enabled" : "disabled"));
            return 1;
        } catch (RuntimeException exception) {
            send(context.getSource(), "[Taov Core] impact switch failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Reports the stats the service kept for the source's level, with gameTime shown as
     * lastEventTick. A second line compares the requested impulse with the applied impulse.
     */
    private static int impactStats(CommandContext<CommandSourceStack> context) {
        ImpactDestructionService.TickStats stats = ImpactDestructionService.lastStats(context.getSource().getLevel());
        send(context.getSource(), "[Taov Core] impact lastEventTick=" + stats.gameTime()
            + " raw=" + stats.rawEvents()
            + " uniqueBlocks=" + stats.uniqueBlocks()
            + " destroyed=" + stats.destroyedBlocks()
            + " maxClosingSpeed=" + formatDouble(stats.maximumClosingSpeed()));
        send(context.getSource(), "[Taov Core] impact impulse requested=" + formatDouble(stats.requestedImpulse())
            + " applied=" + formatDouble(stats.appliedImpulse()));
        return 1;
    }

    /**
     * Uses the source's own position, which for a console or command block is not a player's
     * position. The label in the reply reads source.
     */
    private static int queryHereBuoyancy(CommandContext<CommandSourceStack> context) {
        Vec3 position = context.getSource().getPosition();
        return queryBuoyancyAt(context, position, "source");
    }

    /**
     * Vec3Argument resolves relative and local coordinates against the source. The label echoes
     * the resolved position to four decimals.
     */
    private static int queryPositionBuoyancy(CommandContext<CommandSourceStack> context) {
        Vec3 position = Vec3Argument.getVec3(context, "pos");
        return queryBuoyancyAt(context, position, "pos=" + formatVec3(position));
    }

    /**
     * Ray-casts 64 blocks along the player's view with partial tick 0 and fluids not hit, so a
     * block under water is reached through the water. A block that belongs only to the ground body
     * counts as having no body.
     */
    private static int queryTargetBuoyancy(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        HitResult hit = player.pick(64.0D, 0.0F, false);
        // A miss still comes back as a hit result of type MISS, so it fails this test and falls
        // through to the lookup-missed reply.
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            BodyId bodyId = SynaxisPhysics.bodyAt(player.serverLevel(), blockHit.getBlockPos())
                .filter(candidate -> !candidate.isGround())
                .orElse(null);
            if (bodyId == null) {
                send(context.getSource(), "[Taov Core] no physics body at " + blockHit.getBlockPos().toShortString());
                return 0;
            }
            return queryBuoyancy(context, player.serverLevel(), bodyId, "target=" + blockHit.getBlockPos().toShortString());
        }
        send(context.getSource(), "[Taov Core] buoyancy target lookup missed");
        return 0;
    }

    /**
     * An unknown word is rejected before the level is touched. setMode returning false and setMode
     * throwing are both reported as a failed switch with result 0, and a successful mode is echoed
     * in lower case.
     */
    private static int setBuoyancyMode(CommandContext<CommandSourceStack> context) {
        String value = StringArgumentType.getString(context, "mode");
        BuoyancyMode mode = BuoyancyMode.parse(value).orElse(null);
        if (mode == null) {
            send(context.getSource(),
                "[Taov Core] invalid buoyancy mode: " + value + " expected disabled|vanilla|simplified");
            return 0;
        }
        try {
            boolean set = TaovBuoyancy.setMode(context.getSource().getLevel(), mode);
            if (!set) {
                send(context.getSource(), "[Taov Core] buoyancy mode switch failed");
                return 0;
            }
            send(context.getSource(), "[Taov Core] buoyancy mode=" + mode.name().toLowerCase(Locale.ROOT));
            return 1;
        } catch (RuntimeException exception) {
            send(context.getSource(), "[Taov Core] buoyancy mode switch failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * When the word is unknown, this tells the source and returns null. Both telemetry start
     * methods treat null as already reported and return 0 without sending anything more.
     */
    private static BuoyancyWorkload buoyancyWorkload(CommandContext<CommandSourceStack> context) {
        String value = StringArgumentType.getString(context, "workload");
        BuoyancyWorkload workload = BuoyancyWorkload.parse(value).orElse(null);
        if (workload == null) {
            send(context.getSource(), "[Taov Core] invalid buoyancy workload: " + value
                + " expected full|reset_only|search_only|volume_only|buoyancy_only|drag_only");
        }
        return workload;
    }

    /**
     * Checks the workload first, so an invalid word needs no player. The looked-at body comes from
     * targetBody, which has already sent the reason if it returns null. The method then delegates
     * with that body, so only that body is recorded.
     */
    private static int startTargetBuoyancyTelemetry(
        CommandContext<CommandSourceStack> context,
        BuoyancyWorkload workload,
        int steps
    ) throws CommandSyntaxException {
        if (workload == null) {
            return 0;
        }
        ServerPlayer player = context.getSource().getPlayerOrException();
        BodyId bodyId = targetBody(player, context.getSource());
        if (bodyId == null) {
            return 0;
        }
        return startBuoyancyTelemetry(context, bodyId, workload, steps);
    }

    /**
     * A null targetBody selects startAll for the whole level, and any other body uses start for
     * that body alone. The text autoRestore=full is fixed here and is not read back from the
     * telemetry.
     */
    private static int startBuoyancyTelemetry(
        CommandContext<CommandSourceStack> context,
        BodyId targetBody,
        BuoyancyWorkload workload,
        int steps
    ) {
        if (workload == null) {
            return 0;
        }
        ServerLevel level = context.getSource().getLevel();
        try {
            // steps is already within 1..MAX_STEPS from the argument bounds, or is DEFAULT_STEPS
            // when the argument is omitted.
            boolean started = targetBody == null
                ? TaovBuoyancyTelemetry.startAll(level, steps, workload)
                : TaovBuoyancyTelemetry.start(level, targetBody, steps, workload);
            if (!started) {
                send(context.getSource(), "[Taov Core] buoyancy telemetry target is not active in Rapier");
                return 0;
            }
            send(context.getSource(), "[Taov Core] buoyancy telemetry started workload="
                + workload.name().toLowerCase(Locale.ROOT)
                + " target=" + (targetBody == null ? "all" : targetBody.id())
                + " steps=" + steps
                + " autoRestore=full");
            return 1;
        } catch (RuntimeException exception) {
            send(context.getSource(), "[Taov Core] buoyancy telemetry start failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Reports the telemetry state without changing it. When not recording, the reply adds
     * activeWorkload=full as fixed text.
     */
    private static int buoyancyTelemetryStatus(CommandContext<CommandSourceStack> context) {
        try {
            BuoyancyTelemetryStatus status = TaovBuoyancyTelemetry.status(context.getSource().getLevel());
            send(context.getSource(), "[Taov Core] buoyancy telemetry "
                + (status.enabled() ? "recording" : "stopped")
                + " workload=" + status.workload().name().toLowerCase(Locale.ROOT)
                + " targetRuntime=" + status.targetBodyRuntimeId()
                + " step=" + status.currentStep() + "/" + status.maxSteps()
                + " bodies=" + status.bodyRows()
                + (status.enabled() ? "" : " activeWorkload=full"));
            return 1;
        } catch (RuntimeException exception) {
            send(context.getSource(), "[Taov Core] buoyancy telemetry status failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Only ends recording. Draining the data and writing it out is left to dump.
     */
    private static int stopBuoyancyTelemetry(CommandContext<CommandSourceStack> context) {
        try {
            TaovBuoyancyTelemetry.stop(context.getSource().getLevel());
            send(context.getSource(), "[Taov Core] buoyancy telemetry stopped; workload restored to full");
            return 1;
        } catch (RuntimeException exception) {
            send(context.getSource(), "[Taov Core] buoyancy telemetry stop failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Always stops recording before draining, so a dump also ends any running session, and a later
     * failure in writing does not undo that stop. The CSV goes under the game directory, keyed by
     * the level's dimension.
     */
    private static int dumpBuoyancyTelemetry(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getLevel();
        try {
            TaovBuoyancyTelemetry.stop(level);
            BuoyancyTelemetrySnapshot snapshot = TaovBuoyancyTelemetry.drain(level);
            BuoyancyTelemetryReport.Result report =
                BuoyancyTelemetryReport.write(FMLPaths.GAMEDIR.get(), level.dimension(), snapshot);
            // The reply lists per-tick averages in milliseconds for total, search, volume, float
            // and drag. It then names the most expensive body by runtime id with its average in
            // microseconds.
            BuoyancyTelemetryReport.Summary summary = report.summary();
            send(context.getSource(), "[Taov Core] buoyancy telemetry workload="
                + snapshot.status().workload().name().toLowerCase(Locale.ROOT)
                + " steps=" + summary.steps()
                + " bodies=" + summary.bodies()
                + " pairs=" + summary.pairs());
            send(context.getSource(), "[Taov Core] buoyancy avg ms/tick total="
                + formatDouble(summary.averageTotalMillisPerTick())
                + " search=" + formatDouble(summary.averageSearchMillisPerTick())
                + " volume=" + formatDouble(summary.averageVolumeMillisPerTick())
                + " float=" + formatDouble(summary.averageBuoyancyMillisPerTick())
                + " drag=" + formatDouble(summary.averageDragMillisPerTick()));
            send(context.getSource(), "[Taov Core] buoyancy most expensive runtimeBody="
                + summary.mostExpensiveBodyRuntimeId()
                + " avgUs=" + formatDouble(summary.mostExpensiveBodyAverageMicros()));
            send(context.getSource(), "[Taov Core] buoyancy telemetry CSV=" + report.file());
            return 1;
        } catch (IOException | RuntimeException exception) {
            send(context.getSource(), "[Taov Core] buoyancy telemetry dump failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * The target body is resolved before the profile is built. A false return from
     * setSimplifiedProfile is reported as the body not being active in Rapier.
     */
    private static int setTargetSimplifiedBuoyancyProfile(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        BodyId bodyId = targetBody(player, context.getSource());
        if (bodyId == null) {
            return 0;
        }
        // The three arguments damping_enabled, buoyancy_coefficient and damping_coefficient map to
        // the profile's constructor arguments in that order.
        SimplifiedBuoyancyProfile profile = new SimplifiedBuoyancyProfile(
            BoolArgumentType.getBool(context, "damping_enabled"),
            DoubleArgumentType.getDouble(context, "buoyancy_coefficient"),
            DoubleArgumentType.getDouble(context, "damping_coefficient")
        );
        try {
            boolean set = TaovBuoyancy.setSimplifiedProfile(player.serverLevel(), bodyId, profile);
            if (!set) {
                send(context.getSource(), "[Taov Core] buoyancy profile target body is not active in Rapier");
                return 0;
            }
            send(context.getSource(), "[Taov Core] buoyancy simplified profile body=" + bodyId.id()
                + " damping=" + profile.dampingEnabled()
                + " buoyancyCoefficient=" + formatDouble(profile.buoyancyCoefficient())
                + " dampingCoefficient=" + formatDouble(profile.dampingCoefficient()));
            return 1;
        } catch (RuntimeException exception) {
            send(context.getSource(), "[Taov Core] buoyancy profile set failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Uses the same target lookup as setting a profile. A false return from clearSimplifiedProfile
     * is reported in the same way.
     */
    private static int clearTargetSimplifiedBuoyancyProfile(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        BodyId bodyId = targetBody(player, context.getSource());
        if (bodyId == null) {
            return 0;
        }
        try {
            boolean cleared = TaovBuoyancy.clearSimplifiedProfile(player.serverLevel(), bodyId);
            if (!cleared) {
                send(context.getSource(), "[Taov Core] buoyancy profile target body is not active in Rapier");
                return 0;
            }
            send(context.getSource(), "[Taov Core] buoyancy simplified profile cleared body=" + bodyId.id());
            return 1;
        } catch (RuntimeException exception) {
            send(context.getSource(), "[Taov Core] buoyancy profile clear failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Shared target resolution for the profile and buoyancy telemetry commands. It sends the
     * reason itself and returns null on a missed ray or on a block with no non-ground body, so
     * callers only need to return 0. It uses the same 64-block pick, with fluids not hit, as
     * queryTargetBuoyancy.
     */
    private static BodyId targetBody(ServerPlayer player, CommandSourceStack source) {
        HitResult hit = player.pick(64.0D, 0.0F, false);
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            BodyId bodyId = SynaxisPhysics.bodyAt(player.serverLevel(), blockHit.getBlockPos())
                .filter(candidate -> !candidate.isGround())
                .orElse(null);
            if (bodyId == null) {
                send(source, "[Taov Core] no physics body at " + blockHit.getBlockPos().toShortString());
            }
            return bodyId;
        }
        send(source, "[Taov Core] buoyancy target lookup missed");
        return null;
    }

    /**
     * Malformed UUID text is caught and reported with the parser's message.
     */
    private static int queryBodyBuoyancy(CommandContext<CommandSourceStack> context) {
        UUID bodyUuid;
        try {
            bodyUuid = UUID.fromString(StringArgumentType.getString(context, "body_id"));
        } catch (IllegalArgumentException exception) {
            send(context.getSource(), "[Taov Core] invalid body UUID: " + exception.getMessage());
            return 0;
        }

        ServerLevel level = context.getSource().getLevel();
        // The BodyId pairs the UUID with the source's own dimension, so the body is looked up only
        // in the level where the command runs.
        return queryBuoyancy(context, level, new BodyId(level.dimension(), bodyUuid), "body=" + bodyUuid);
    }

    /**
     * Resolves the target inline rather than through targetBody, so its miss message names contact
     * telemetry instead of buoyancy.
     */
    private static int startTargetContactTelemetry(CommandContext<CommandSourceStack> context, int steps)
        throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        HitResult hit = player.pick(64.0D, 0.0F, false);
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            BodyId bodyId = SynaxisPhysics.bodyAt(player.serverLevel(), blockHit.getBlockPos())
                .filter(candidate -> !candidate.isGround())
                .orElse(null);
            if (bodyId == null) {
                send(context.getSource(), "[Taov Core] no physics body at " + blockHit.getBlockPos().toShortString());
                return 0;
            }
            try {
                // DEFAULT_MAX_RECORDS (8,192) is the record cap passed to the telemetry. The
                // "recordLimit=8192" text below must be kept equal to it.
                boolean started = TaovContactTelemetry.start(player.serverLevel(), bodyId, steps, TaovContactTelemetry.DEFAULT_MAX_RECORDS);
                if (!started) {
                    send(context.getSource(), "[Taov Core] contact telemetry body is not active in Rapier");
                    return 0;
                }
                send(context.getSource(), "[Taov Core] contact telemetry started body=" + bodyId.id()
                    + " steps=" + steps + " recordLimit=8192");
                return 1;
            } catch (RuntimeException exception) {
                send(context.getSource(), "[Taov Core] contact telemetry start failed: " + exception.getMessage());
                return 0;
            }
        }
        send(context.getSource(), "[Taov Core] contact telemetry target lookup missed");
        return 0;
    }

    /**
     * Reports the step as current over max together with the buffered and dropped record counts,
     * without changing any state.
     */
    private static int contactTelemetryStatus(CommandContext<CommandSourceStack> context) {
        try {
            ContactTelemetryStatus status = TaovContactTelemetry.status(context.getSource().getLevel());
            send(context.getSource(), "[Taov Core] contact telemetry "
                + (status.enabled() ? "recording" : "stopped")
                + " runtimeBody=" + status.targetBodyRuntimeId()
                + " step=" + status.currentStep() + "/" + status.maxSteps()
                + " buffered=" + status.bufferedRecords()
                + " dropped=" + status.droppedRecords());
            return 1;
        } catch (RuntimeException exception) {
            send(context.getSource(), "[Taov Core] contact telemetry status failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Only ends recording. The dump subcommand drains the records and writes them out.
     */
    private static int stopContactTelemetry(CommandContext<CommandSourceStack> context) {
        try {
            TaovContactTelemetry.stop(context.getSource().getLevel());
            send(context.getSource(), "[Taov Core] contact telemetry stopped");
            return 1;
        } catch (RuntimeException exception) {
            send(context.getSource(), "[Taov Core] contact telemetry stop failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Order matters: stop, drain, write the CSV, then show particles from the same snapshot, so
     * the file and the particles describe the same records. If writing throws, no particles are
     * shown.
     */
    private static int dumpContactTelemetry(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getLevel();
        try {
            TaovContactTelemetry.stop(level);
            ContactTelemetrySnapshot snapshot = TaovContactTelemetry.drain(level);
            ContactTelemetryReport.Result report =
                ContactTelemetryReport.write(FMLPaths.GAMEDIR.get(), level.dimension(), snapshot);
            showContactTelemetryParticles(level, snapshot);
            ContactTelemetryReport.Summary summary = report.summary();
            send(context.getSource(), "[Taov Core] contact telemetry records=" + summary.records()
                + " steps=" + summary.steps()
                + " manifolds=" + summary.manifolds()
                + " worldBlocks=" + summary.worldBlocks()
                + " dropped=" + summary.droppedRecords());
            send(context.getSource(), "[Taov Core] contact forces maxPoint=" + formatDouble(summary.maxPointForce())
                + " maxWorldBlock=" + formatDouble(summary.maxWorldBlockForce())
                + " maxPair=" + formatDouble(summary.maxPairForce()));
            send(context.getSource(), "[Taov Core] contact telemetry CSV=" + report.file());
            return 1;
        } catch (IOException | RuntimeException exception) {
            send(context.getSource(), "[Taov Core] contact telemetry dump failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Marks recorded contact points in the world, each coloured by its normal force relative to
     * the largest in the snapshot. Example: 1,300 samples give a stride of ceilDiv(1300, 512) = 3,
     * so indices 0, 3, ..., 1299 show 434 points. With a maximum of 200, a sample of 100 has a
     * fraction of 0.5 and gets the medium style.
     */
    private static void showContactTelemetryParticles(ServerLevel level, ContactTelemetrySnapshot snapshot) {
        if (snapshot.samples().isEmpty()) {
            return;
        }
        // The maximum is taken over all samples, including those the stride skips, so the colours
        // keep the same scale however many points are shown.
        double maxForce = snapshot.samples().stream()
            .mapToDouble(ContactTelemetrySample::normalForce)
            .max()
            .orElse(0.0D);
        // Skip samples evenly so at most MAX_TELEMETRY_PARTICLES particles are spawned.
        int stride = Math.max(1, Math.ceilDiv(snapshot.samples().size(), MAX_TELEMETRY_PARTICLES));
        for (int index = 0; index < snapshot.samples().size(); index += stride) {
            ContactTelemetrySample sample = snapshot.samples().get(index);
            // If the largest force is not positive, every point takes the low style rather than
            // dividing by zero.
            double fraction = maxForce > 0.0D ? sample.normalForce() / maxForce : 0.0D;
            DustParticleOptions particle = fraction >= 0.67D ? HIGH_FORCE_CONTACT
                : fraction >= 0.33D ? MEDIUM_FORCE_CONTACT : LOW_FORCE_CONTACT;
            Vector3dc point = sample.pointWorld();
            // A count of 1 with zero spread and zero speed places exactly one particle on the
            // contact point, sent to the players of this level.
            level.sendParticles(particle, point.x(), point.y(), point.z(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Looks up the body at the exact world position rather than at a block position, and skips
     * ground bodies in the same way as the ray-cast lookups.
     */
    private static int queryBuoyancyAt(CommandContext<CommandSourceStack> context, Vec3 position, String label) {
        ServerLevel level = context.getSource().getLevel();
        BodyId bodyId = SynaxisPhysics.bodyAt(level, new Vector3d(position.x(), position.y(), position.z()))
            .filter(candidate -> !candidate.isGround())
            .orElse(null);
        if (bodyId == null) {
            send(context.getSource(), "[Taov Core] no physics body at " + label);
            return 0;
        }
        return queryBuoyancy(context, level, bodyId, label);
    }

    /**
     * Shows what TaovBuoyancy.lastBuoyancy returns for the body. When it is not available, the
     * reply carries the status and the optional message, and the method returns 0.
     */
    private static int queryBuoyancy(
        CommandContext<CommandSourceStack> context,
        ServerLevel level,
        BodyId bodyId,
        String label
    ) {
        BuoyancyQueryResult result = TaovBuoyancy.lastBuoyancy(level, bodyId);
        if (!result.available()) {
            send(context.getSource(), "[Taov Core] buoyancy unavailable status=" + result.status()
                + " " + label + " body=" + bodyId.id() + formatMessage(result.message()));
            return 0;
        }

        // Relies on available() meaning that a sample is present. Otherwise orElseThrow throws
        // NoSuchElementException out of the command.
        BuoyancySample sample = result.sample().orElseThrow();
        // The reply gives total force and torque first, then the raw and weighted overlap volumes,
        // then the float and drag parts on separate lines.
        send(context.getSource(), "[Taov Core] buoyancy body=" + bodyId.id()
            + " " + label
            + " force=" + formatVector(sample.forceWorld())
            + " torque=" + formatVector(sample.torqueWorld()));
        send(context.getSource(), "[Taov Core] buoyancy volumes raw=" + formatDouble(sample.rawOverlapVolume())
            + " weighted=" + formatDouble(sample.weightedVolume()));
        send(context.getSource(), "[Taov Core] buoyancy parts floatForce=" + formatVector(sample.buoyancyForceWorld())
            + " floatTorque=" + formatVector(sample.buoyancyTorqueWorld()));
        send(context.getSource(), "[Taov Core] buoyancy parts dragForce=" + formatVector(sample.dragForceWorld())
            + " dragTorque=" + formatVector(sample.dragTorqueWorld()));
        return 1;
    }

    private static void send(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal(message), false);
    }

    /**
     * A null or blank message adds nothing. Otherwise the leading space keeps the message apart
     * from the preceding label.
     */
    private static String formatMessage(String message) {
        return message == null || message.isBlank() ? "" : " message=" + message;
    }

    /**
     * Two formatters exist because Minecraft's Vec3 and JOML's Vector3dc share no common type.
     * Both print (x,y,z) with four decimals and no spaces.
     */
    private static String formatVec3(Vec3 vector) {
        return "(" + formatDouble(vector.x()) + "," + formatDouble(vector.y()) + "," + formatDouble(vector.z()) + ")";
    }

    private static String formatVector(Vector3dc vector) {
        return "(" + formatDouble(vector.x()) + "," + formatDouble(vector.y()) + "," + formatDouble(vector.z()) + ")";
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server's locale. For example,
     * 1.23456 prints as 1.2346 and 2 prints as 2.0000.
     */
    private static String formatDouble(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
