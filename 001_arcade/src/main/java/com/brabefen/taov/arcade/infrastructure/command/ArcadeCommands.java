/*
 * Registers the permission-gated /taov_arcade tree with Brigadier and routes each branch to the
 * running arcade host, the repair debug sessions, the blueprint cache, the helicopter wind-tunnel
 * runs or the telemetry recorder. registerEvents adds a single listener to NeoForge's event bus,
 * and register rebuilds the tree each time commands are registered. Branches that need the host go
 * through withHost, which answers with a failure when none is running. Every reply passes through
 * success or failure, so all chat feedback carries the same prefix and the matching return code.
 */
package com.brabefen.taov.arcade.infrastructure.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterTelemetryRecorder;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterWindTunnelAeroSmoke;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterWindTunnelForwardTrim;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterWindTunnelPhaseScan;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterWindTunnelRigSmoke;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterWindTunnelRotorSmoke;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterWindTunnelSmoke;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterWindTunnelStepResponse;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterWindTunnelTrimGrid;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterWindTunnelTrimResponse;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterWindTunnelTrimSample;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.WindTunnelSmokeResult;
import com.brabefen.taov.arcade.infrastructure.repair.RepairDebugLayer;
import com.brabefen.taov.arcade.infrastructure.repair.RepairDebugSessions;
import com.brabefen.taov.arcade.infrastructure.sable.ArcadeSableBlueprintCache;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHost;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeTestConfigInstaller;
import com.brabefen.taov.arcade.infrastructure.snapshot.MinecraftArenaChunkSnapshotService;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeResult;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRecoveryScope;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.ArenaSpaceId;
import com.brabefen.taov.arcade.runtime.identity.MatchConfigId;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The /taov_arcade operator tree: the host entries no packet or item reaches (config, match,
 * arena snapshots, acoustics, explosion debris, repair debug, blueprints) and the helicopter
 * calibration runs. Handlers return 1 on success and 0 on failure, reported as chat feedback.
 */
public final class ArcadeCommands {
    /**
     * success and failure prepend this to every reply.
     */
    private static final String PREFIX = "[Arcade v4] ";
    /** Runs that need only a level and a centre; the centre is the command source's position. */
    private static final Map<String, BiFunction<ServerLevel, Vec3, WindTunnelSmokeResult>> WIND_TUNNEL_RUNS = new LinkedHashMap<>();

    static {
        // The smoke run takes only the level, so the lambda discards the centre to fit the shared
        // two-argument shape.
        WIND_TUNNEL_RUNS.put("smoke", (level, center) -> HelicopterWindTunnelSmoke.run(level));
        // The LinkedHashMap keeps insertion order, and register adds the subcommands in this
        // order.
        WIND_TUNNEL_RUNS.put("rig", HelicopterWindTunnelRigSmoke::run);
        WIND_TUNNEL_RUNS.put("rotor", HelicopterWindTunnelRotorSmoke::run);
        WIND_TUNNEL_RUNS.put("aero", HelicopterWindTunnelAeroSmoke::run);
        WIND_TUNNEL_RUNS.put("phase_scan", HelicopterWindTunnelPhaseScan::run);
        WIND_TUNNEL_RUNS.put("step_response", HelicopterWindTunnelStepResponse::run);
        WIND_TUNNEL_RUNS.put("trim_sample", HelicopterWindTunnelTrimSample::run);
        // These named variants take no numbers. The parametrised trim_grid_range and
        // ah1z_volume_range branches are built separately in register.
        WIND_TUNNEL_RUNS.put("trim_grid", HelicopterWindTunnelTrimGrid::runDefault);
        WIND_TUNNEL_RUNS.put("trim_response", HelicopterWindTunnelTrimResponse::runDefault);
        WIND_TUNNEL_RUNS.put("forward_trim", HelicopterWindTunnelForwardTrim::runDefault);
        WIND_TUNNEL_RUNS.put("forward_trim_high_energy", HelicopterWindTunnelForwardTrim::runHighEnergy);
        WIND_TUNNEL_RUNS.put("forward_trim_vy", HelicopterWindTunnelForwardTrim::runVyObservation);
        WIND_TUNNEL_RUNS.put("forward_trim_high_energy_vy", HelicopterWindTunnelForwardTrim::runHighEnergyVy);
        WIND_TUNNEL_RUNS.put("ah1z_volume_survey", HelicopterWindTunnelForwardTrim::runAh1zVolumeSurvey);
    }

    /**
     * Guards registerEvents. A second call would otherwise add a second listener, and register
     * would then run twice for every RegisterCommandsEvent.
     */
    private static boolean registered;

    private ArcadeCommands() {
    }

    /** Idempotent, like core's TaovCoreCommands. */
    public static void registerEvents() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(ArcadeCommands::register);
    }

    private static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Built as its own builder so the map-driven and parametrised runs can all be attached
        // before it joins the tree through .then(windTunnel).
        LiteralArgumentBuilder<CommandSourceStack> windTunnel = Commands.literal("wind_tunnel");
        // run.apply sits inside executes, so a run starts only when the command executes. It uses
        // the source's level and position at that moment, not at registration.
        WIND_TUNNEL_RUNS.forEach((name, run) -> windTunnel.then(Commands.literal(name)
                .executes(context -> windTunnel(context, name, run.apply(context.getSource().getLevel(), context.getSource().getPosition())))));
        // trim_sample_at reads vx vz collective, or vx vy vz collective.
        windTunnel.then(windTunnelWith("trim_sample_at", 3, 4, (level, c, v) -> v.length == 3
                ? HelicopterWindTunnelTrimSample.run(level, c, v[0], v[1], v[2])
                : HelicopterWindTunnelTrimSample.run(level, c, v[0], v[1], v[2], v[3])));
        // Takes exactly nine numbers, passed to runRange in the order they are typed.
        windTunnel.then(windTunnelWith("trim_grid_range", 9, 9, (level, c, v) ->
                HelicopterWindTunnelTrimGrid.runRange(level, c, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8])));
        // Takes exactly twelve numbers, passed through in order.
        windTunnel.then(windTunnelWith("ah1z_volume_range", 12, 12, (level, c, v) ->
                HelicopterWindTunnelForwardTrim.runAh1zVolumeRange(level, c,
                        v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11])));

        // Permission level 2 on the root literal gates every branch below it, including wind
        // tunnel and telemetry.
        dispatcher.register(Commands.literal(TaovArcade.MOD_ID)
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("config")
                        .then(Commands.literal("status").executes(context -> withHost(context, ArcadeCommands::configStatus)))
                        .then(Commands.literal("reload").executes(context -> withHost(context,
                                (source, host) -> report(source, host.reloadConfig()))))
                        .then(Commands.literal("install_test").executes(context -> withHost(context, ArcadeCommands::installTestConfigs))))
                .then(Commands.literal("match")
                        .then(Commands.literal("install")
                                .then(Commands.argument("match_config", StringArgumentType.string())
                                        .executes(context -> withHost(context, (source, host) -> report(source,
                                                host.installMatch(MatchConfigId.of(StringArgumentType.getString(context, "match_config"))))))))
                        .then(Commands.literal("close").executes(context -> withHost(context,
                                (source, host) -> report(source, host.closeMatch())))))
                .then(Commands.literal("arena")
                        .then(Commands.literal("capture")
                                .then(Commands.argument("space", StringArgumentType.string())
                                        .executes(context -> withHost(context, (source, host) -> captureArena(source, host, space(context))))))
                        .then(Commands.literal("recover")
                                .then(Commands.argument("space", StringArgumentType.string())
                                        .then(Commands.literal("full").executes(context -> withHost(context,
                                                (source, host) -> report(source, host.recoverArena(space(context), ArenaRecoveryScope.FULL)))))
                                        .then(Commands.literal("dirty_only").executes(context -> withHost(context,
                                                (source, host) -> report(source, host.recoverArena(space(context), ArenaRecoveryScope.DIRTY_ONLY))))))))
                .then(Commands.literal("acoustic")
                        .then(Commands.literal("status").executes(context -> withHost(context, ArcadeCommands::acousticStatus))))
                .then(Commands.literal("debris")
                        .then(Commands.literal("status").executes(context -> withHost(context, (source, host) -> {
                            // Read-only snapshot of the debris tracker's counters, sent as one
                            // line.
                            var status = host.explosionDebris().status();
                            return success(source, "debris total=" + status.total() + " cleanupRequested=" + status.cleanupRequested()
                                    + " pendingSplitSources=" + status.pendingSplitSources() + " pendingSplitChildren=" + status.pendingSplitChildren());
                        })))
                        .then(Commands.literal("clear").executes(context -> withHost(context, (source, host) -> success(source,
                                "debris cleanup requested for " + host.explosionDebris().clearAllDebris(source.getServer().getTickCount()) + " bodies"))))
                        .then(Commands.literal("info")
                                .then(Commands.argument("body", StringArgumentType.word())
                                        .executes(context -> withHost(context, (source, host) -> debrisInfo(context, host))))))
                .then(Commands.literal("repair_debug")
                        .then(Commands.literal("status").executes(context -> repairDebug(context, (sessions, player) -> true)))
                        .then(Commands.literal("defaults").executes(context -> repairDebug(context, (sessions, player) -> {
                            // defaults and clear cannot fail, so they return true and always reach
                            // the status reply.
                            sessions.defaults(player);
                            return true;
                        })))
                        .then(Commands.literal("clear").executes(context -> repairDebug(context, (sessions, player) -> {
                            sessions.clear(player);
                            return true;
                        })))
                        .then(repairDebugLayer("enable", RepairDebugSessions::enable))
                        .then(repairDebugLayer("disable", RepairDebugSessions::disable))
                        .then(repairDebugLayer("only", RepairDebugSessions::only)))
                .then(Commands.literal("blueprint")
                        .then(Commands.literal("list").executes(ArcadeCommands::listBlueprints)))
                .then(windTunnel)
                .then(Commands.literal("telemetry")
                        .then(Commands.literal("bind")
                                .then(telemetryBind("fuselage", HelicopterTelemetryRecorder::bindFuselage))
                                .then(telemetryBind("blade", HelicopterTelemetryRecorder::bindBlade)))
                        .then(Commands.literal("start")
                                .then(Commands.argument("label", StringArgumentType.greedyString())
                                        .executes(context -> telemetry(context.getSource(), HelicopterTelemetryRecorder.start(
                                                context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "label"))))))
                        .then(Commands.literal("stop").executes(context -> telemetry(context.getSource(),
                                HelicopterTelemetryRecorder.stop(context.getSource().getPlayerOrException()))))
                        .then(Commands.literal("status").executes(context -> telemetry(context.getSource(),
                                HelicopterTelemetryRecorder.status(context.getSource().getPlayerOrException()))))));
    }

    /**
     * Sends the summary, each config error and each tutorial diagnostic as success lines. It still
     * returns 0 when the config is not ready, so the command result reports failure even though no
     * failure message was sent.
     */
    private static int configStatus(CommandSourceStack source, ArcadeServerHost host) {
        success(source, "config ready=" + host.configReady() + " errors=" + host.configErrors().size()
                + " tutorialDiagnostics=" + host.tutorialDiagnostics().size());
        host.configErrors().forEach(error -> success(source, "config error: " + error));
        host.tutorialDiagnostics().forEach(diagnostic -> success(source, "tutorial: " + diagnostic));
        return host.configReady() ? 1 : 0;
    }

    /** Existing files are kept; the copied ones take effect after config reload. */
    private static int installTestConfigs(CommandSourceStack source, ArcadeServerHost host) {
        // Any exception from the installer, checked or unchecked, is reduced to one failure line
        // carrying its message.
        try {
            ArcadeTestConfigInstaller.InstallResult result = ArcadeTestConfigInstaller.install(host.saveRoot());
            return success(source, "test configs written=" + result.written().size() + " existing="
                    + result.existing().size() + "; run config reload");
        } catch (Exception exception) {
            return failure(source, "test config install failed: " + exception.getMessage());
        }
    }

    /** captureArenaChunkSnapshot throws instead of returning a result, so every failure is caught here. */
    private static int captureArena(CommandSourceStack source, ArcadeServerHost host, ArenaSpaceId space) {
        try {
            MinecraftArenaChunkSnapshotService.CaptureResult result = host.captureArenaChunkSnapshot(space);
            return success(source, "arena snapshot " + space.value() + " chunks=" + result.chunkCount()
                    + " bytes=" + result.compressedBytes() + " path=" + result.path());
        } catch (Exception exception) {
            return failure(source, "arena capture failed: " + exception.getMessage());
        }
    }

    private static int acousticStatus(CommandSourceStack source, ArcadeServerHost host) {
        // Actors are sorted by their id string so repeated calls list them in a stable order,
        // independent of the map's own iteration order.
        var statuses = host.acoustics().statuses();
        success(source, "acoustic actors=" + statuses.size() + " resolved=" + host.acoustics().definitions().size());
        statuses.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ActorId::value)))
                .forEach(entry -> success(source, "acoustic " + entry.getKey().value() + ": " + entry.getValue()));
        // Always 1, because a status listing has no failure case.
        return 1;
    }

    private static int debrisInfo(CommandContext<CommandSourceStack> context, ArcadeServerHost host) {
        UUID body;
        // An unparsable UUID is answered with a failure line instead of letting UUID.fromString's
        // exception escape to Brigadier.
        try {
            body = UUID.fromString(StringArgumentType.getString(context, "body"));
        } catch (IllegalArgumentException exception) {
            return failure(context.getSource(), "invalid body UUID: " + exception.getMessage());
        }
        // A known body produces a success line with its details. An unknown UUID produces a
        // failure naming that UUID.
        return host.explosionDebris().debrisInfo(body)
                .map(info -> success(context.getSource(), "debris " + info.bodyId() + " level=" + info.level().location()
                        + " chunk=" + info.chunk() + " created=" + info.createdGameTime()
                        + " cleanupRequested=" + info.cleanupRequested() + " action=" + info.cleanupAction()))
                .orElseGet(() -> failure(context.getSource(), "no debris body " + body));
    }

    /**
     * Shared builder for enable, disable and only. Each one takes a single layer word, suggests
     * the known layer ids, and hands the typed id to the session method. When the method returns
     * false, repairDebug turns that into a failure listing the valid ids.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> repairDebugLayer(String name, LayerChange change) {
        return Commands.literal(name).then(Commands.argument("layer", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(RepairDebugLayer.suggestionIds(), builder))
                .executes(context -> repairDebug(context, (sessions, player) ->
                        change.apply(sessions, player, StringArgumentType.getString(context, "layer")))));
    }

    /** Debug layers are per player; every branch answers with the player's layers after the change. */
    private static int repairDebug(CommandContext<CommandSourceStack> context, DebugChange change) throws CommandSyntaxException {
        // The player is resolved before the host lookup. A console or other non-player source
        // therefore gets Brigadier's player-required error, not the host message.
        UUID player = context.getSource().getPlayerOrException().getUUID();
        return withHost(context, (source, host) -> {
            // The sessions hang off the host's continuous repair welders, so they are reachable
            // only while the host runs.
            RepairDebugSessions sessions = host.continuousRepairWelders().debugSessions();
            if (!change.apply(sessions, player)) {
                return failure(source, "unknown repair debug layer; use one of " + RepairDebugLayer.suggestionIds());
            }
            return success(source, "repair debug layers: " + sessions.status(player));
        });
    }

    /**
     * Reads the static blueprint cache directly and works without a running host.
     */
    private static int listBlueprints(CommandContext<CommandSourceStack> context) {
        var blueprints = ArcadeSableBlueprintCache.INSTANCE.blueprints();
        success(context.getSource(), "blueprints loaded=" + blueprints.size());
        blueprints.forEach(blueprint -> success(context.getSource(), "blueprint " + blueprint.key()));
        return 1;
    }

    /**
     * Each sample is sent as its own success line before the verdict. The return value depends
     * only on successful().
     */
    private static int windTunnel(CommandContext<CommandSourceStack> context, String name, WindTunnelSmokeResult result) {
        CommandSourceStack source = context.getSource();
        result.samples().forEach(sample -> success(source, "wind tunnel " + name + ": " + sample));
        return result.successful()
                ? success(source, "wind tunnel " + name + " passed: " + result.message())
                : failure(source, "wind tunnel " + name + " failed: " + result.message());
    }

    /** Parametrised runs take between min and max numbers as one space-separated list. */
    private static LiteralArgumentBuilder<CommandSourceStack> windTunnelWith(String name, int min, int max, ValuesRun run) {
        // greedyString consumes the rest of the input, so the space-separated numbers need no
        // quoting.
        return Commands.literal(name).then(Commands.argument("values", StringArgumentType.greedyString())
                .executes(context -> windTunnelWith(context, name, min, max, run)));
    }

    private static int windTunnelWith(CommandContext<CommandSourceStack> context, String name, int min, int max, ValuesRun run) {
        double[] v;
        try {
            // Trimming first stops leading or trailing spaces from producing an empty token. "12 0
            // -3" gives [12.0, 0.0, -3.0], while a non-numeric token such as "x" throws
            // NumberFormatException and is reported as not a number.
            v = Arrays.stream(StringArgumentType.getString(context, "values").trim().split("\\s+"))
                    .mapToDouble(Double::parseDouble).toArray();
        } catch (NumberFormatException exception) {
            return failure(context.getSource(), "wind tunnel " + name + ": not a number: " + exception.getMessage());
        }
        // The count is checked before any run starts. For trim_sample_at (min 3, max 4), two
        // numbers give "needs 3 or 4 numbers". When min equals max, the message names a single
        // count, such as "needs 9 numbers".
        if (v.length < min || v.length > max) {
            return failure(context.getSource(), "wind tunnel " + name + " needs " + (min == max ? min : min + " or " + max) + " numbers");
        }
        // Uses the same source level and position as the map-driven runs. The array passed on is
        // already parsed and length-checked.
        return windTunnel(context, name, run.apply(context.getSource().getLevel(), context.getSource().getPosition(), v));
    }

    /** Binds the body the player looks at (64 blocks, as core's targets), or the body with the given UUID. */
    private static LiteralArgumentBuilder<CommandSourceStack> telemetryBind(String role, TelemetryBind bind) {
        return Commands.literal(role)
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // Traces the view ray up to 64 blocks with partial tick 0 and ignores fluids.
                    // Only a block hit can lead to a body.
                    HitResult hit = player.pick(64.0D, 0.0F, false);
                    // The ground body is filtered out, so looking at plain terrain yields "no
                    // physics body in view".
                    BodyId body = hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK
                            ? SynaxisPhysics.bodyAt(player.serverLevel(), blockHit.getBlockPos()).filter(id -> !id.isGround()).orElse(null)
                            : null;
                    return body == null
                            ? failure(context.getSource(), "no physics body in view")
                            : telemetry(context.getSource(), bind.apply(player, body));
                })
                .then(Commands.argument("body", StringArgumentType.word()).executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    try {
                        UUID uuid = UUID.fromString(StringArgumentType.getString(context, "body"));
                        // A typed UUID is bound in the player's current dimension. No check that
                        // the body exists is made before the recorder is called.
                        return telemetry(context.getSource(), bind.apply(player, new BodyId(player.serverLevel().dimension(), uuid)));
                    } catch (IllegalArgumentException exception) {
                        return failure(context.getSource(), "invalid body UUID: " + exception.getMessage());
                    }
                }));
    }

    /**
     * Success and failure both prefix the recorder's message with "telemetry".
     */
    private static int telemetry(CommandSourceStack source, HelicopterTelemetryRecorder.CommandResult result) {
        return result.successful() ? success(source, "telemetry " + result.message()) : failure(source, "telemetry " + result.message());
    }

    private static ArenaSpaceId space(CommandContext<CommandSourceStack> context) {
        return ArenaSpaceId.of(StringArgumentType.getString(context, "space"));
    }

    /** The host exists from ServerStarted until ServerStopped. */
    private static int withHost(CommandContext<CommandSourceStack> context, HostAction action) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        // find returns empty when this server has no host, and in that case the action is never
        // run.
        ArcadeServerHost host = ArcadeServerHosts.find(source.getServer()).orElse(null);
        return host == null ? failure(source, "arcade host is not running") : action.run(source, host);
    }

    /** Same wording as the client_command reply: "[Arcade v4] OUTCOME" or "[Arcade v4] OUTCOME: message". */
    private static int report(CommandSourceStack source, ArcadeResult result) {
        // isApplied, not the outcome's name, decides whether the text is sent as a success or a
        // failure.
        String text = result.outcome().name() + (result.message().isBlank() ? "" : ": " + result.message());
        return result.isApplied() ? success(source, text) : failure(source, text);
    }

    private static int success(CommandSourceStack source, String message) {
        // The supplier defers building the component. Passing false keeps the feedback from being
        // broadcast to other operators.
        source.sendSuccess(() -> Component.literal(PREFIX + message), false);
        return 1;
    }

    private static int failure(CommandSourceStack source, String message) {
        // Shown as an error to the command source only. The 0 return marks the command as failed.
        source.sendFailure(Component.literal(PREFIX + message));
        return 0;
    }

    @FunctionalInterface
    private interface HostAction {
        /**
         * Declares CommandSyntaxException so actions can call getPlayerOrException and let
         * Brigadier report a non-player source.
         */
        int run(CommandSourceStack source, ArcadeServerHost host) throws CommandSyntaxException;
    }

    @FunctionalInterface
    private interface DebugChange {
        /**
         * Returns false only to signal an unknown layer, which repairDebug turns into the failure
         * reply.
         */
        boolean apply(RepairDebugSessions sessions, UUID player);
    }

    @FunctionalInterface
    private interface LayerChange {
        /**
         * Matches RepairDebugSessions' enable, disable and only, which are passed in as method
         * references.
         */
        boolean apply(RepairDebugSessions sessions, UUID player, String layer);
    }

    @FunctionalInterface
    private interface ValuesRun {
        /**
         * Receives the source's level and position and a values array already checked against min
         * and max.
         */
        WindTunnelSmokeResult apply(ServerLevel level, Vec3 center, double[] values);
    }

    @FunctionalInterface
    private interface TelemetryBind {
        /**
         * Shared by bindFuselage and bindBlade, so both roles bind by view ray or by UUID in the
         * same way.
         */
        HelicopterTelemetryRecorder.CommandResult apply(ServerPlayer player, BodyId body);
    }
}
