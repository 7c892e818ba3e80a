/*
 * Runs at most one arcade match at a time and manages the arenas that matches are played in.
 * Commands, facts and ticks each enter through a turn guarded by the processing flag. Facts that
 * arrive while a turn is running are queued and drained before the turn ends. After each turn, a
 * match that reached CLOSED is torn down: bodies are cleaned, players return to the lobby, and the
 * arena's terrain recovery starts. Arenas that share a space id share one space state, so recovery
 * status and availability are tracked per space.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.command.LeaveMatchCommand;
import com.brabefen.taov.arcade.runtime.command.MatchCommand;
import com.brabefen.taov.arcade.runtime.config.ArcadeConfigSet;
import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.config.MatchConfig;
import com.brabefen.taov.arcade.runtime.config.MatchInstallConfig;
import com.brabefen.taov.arcade.runtime.config.MatchModeConfig;
import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.config.ResolvedTeamBinding;
import com.brabefen.taov.arcade.runtime.event.DomainEvent;
import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.fact.PlayerConnectionFact;
import com.brabefen.taov.arcade.runtime.fact.PlayerConnectionState;
import com.brabefen.taov.arcade.runtime.identity.ArenaConfigId;
import com.brabefen.taov.arcade.runtime.identity.ArenaSpaceId;
import com.brabefen.taov.arcade.runtime.identity.MatchConfigId;
import com.brabefen.taov.arcade.runtime.identity.MatchId;
import com.brabefen.taov.arcade.runtime.match.MatchContext;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.MatchUpdate;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.port.BodyCleanupRequest;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.port.SpawnPointRequest;
import com.brabefen.taov.arcade.runtime.match.port.TeleportRequest;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.PlayerState;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventDomainEvent;
import com.brabefen.taov.arcade.runtime.view.CommonViewScopes;
import com.brabefen.taov.arcade.runtime.view.MatchViewContext;
import com.brabefen.taov.arcade.runtime.view.MatchViewer;
import com.brabefen.taov.arcade.runtime.view.ViewBuilder;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

public final class ArcadeRuntime {
    /**
     * Upper bound on queued facts drained in one settleTurn call, so facts that keep producing
     * more facts end in an exception instead of looping forever.
     */
    private static final int MAX_FACT_PUMP = 256;

    private final ArcadeRuntimeConfig config;
    private final ArcadeGameServices services;
    private final ArcadeConfigSet configs;
    /**
     * Keyed by arena config id; several entries may point at the same ArenaSpaceRuntimeState when
     * their configs name the same space id.
     */
    private final LinkedHashMap<ArenaConfigId, ArenaRuntimeState> arenas = new LinkedHashMap<>();
    private final LinkedHashMap<ArenaSpaceId, ArenaSpaceRuntimeState> arenaSpaces = new LinkedHashMap<>();
    private final LinkedHashMap<MatchModeId, MatchDefinition<?>> definitions = new LinkedHashMap<>();
    /**
     * Players whose lobby return could not be completed, either because they were disconnected at
     * close or because a spawn or teleport port failed; they are retried when they connect again.
     */
    private final LinkedHashSet<UUID> pendingLobbyReturnPlayers = new LinkedHashSet<>();
    private final ArrayDeque<PendingFact> pendingFacts = new ArrayDeque<>();

    /**
     * activeMatch, activeDefinition, activeInstallConfig and activeArenaId are set together in
     * installMatch and cleared together on rollback or in finalizeClosedMatch.
     */
    private MatchRuntime<?> activeMatch;
    private MatchDefinition<?> activeDefinition;
    private MatchInstallConfig activeInstallConfig;
    private ArenaConfigId activeArenaId;
    /**
     * True while a turn is running; acceptFact uses it to queue reentrant facts, and enterRuntime
     * uses it to reject reentrant commands and ticks.
     */
    private boolean processing;

    public ArcadeRuntime(
        ArcadeRuntimeConfig config,
        ArcadeGameServices services,
        ArcadeConfigSet configs,
        Collection<? extends MatchDefinition<?>> definitions
    ) {
        this.config = Objects.requireNonNull(config, "config");
        this.services = Objects.requireNonNull(services, "services");
        this.configs = Objects.requireNonNull(configs, "configs");
        // Arenas are registered before definitions; a later definition with the same modeId
        // replaces the earlier one, since registerDefinition uses put.
        this.configs.arenas().values().forEach(this::registerArena);
        if (definitions != null) {
            definitions.forEach(this::registerDefinition);
        }
    }

    public ArcadeResult installMatch(MatchConfigId matchConfigId) {
        Objects.requireNonNull(matchConfigId, "matchConfigId");
        if (activeMatch != null) {
            return ArcadeResult.rejected("another match is already active");
        }
        ArrayList<ResolvedTeamBinding> teams = new ArrayList<>();
        MatchConfig matchConfig;
        MatchModeConfig matchModeConfig;
        ArenaConfig arenaConfig;
        // Any lookup failure, such as a missing match, mode, arena or team config, becomes a
        // rejection carrying the exception's message rather than propagating.
        try {
            matchConfig = configs.requireMatch(matchConfigId);
            matchModeConfig = configs.requireMatchMode(matchConfig.matchModeConfigId());
            arenaConfig = configs.requireArena(matchConfig.arenaConfigId());
            matchConfig.teams().forEach(team -> teams.add(new ResolvedTeamBinding(
                team.teamId(),
                configs.requireTeam(team.teamConfigId())
            )));
        } catch (RuntimeException ex) {
            return ArcadeResult.rejected(ex.getMessage());
        }
        ArenaRuntimeState arena = arenas.get(arenaConfig.id());
        if (arena == null) {
            return ArcadeResult.rejected("unknown arena " + arenaConfig.id().value());
        }
        if (arena.status() != ArenaRuntimeStatus.AVAILABLE) {
            return ArcadeResult.rejected("arena space is not available " + arena.config().spaceId().value()
                + " for arena " + arena.config().id().value());
        }
        MatchDefinition<?> definition = definitions.get(matchModeConfig.matchModeTypeId());
        if (definition == null) {
            return ArcadeResult.rejected("unknown match mode " + matchModeConfig.matchModeTypeId().value());
        }

        // The arena is claimed before the match is created, so a failure below must undo the claim
        // in the catch block.
        arena.markInUse();
        try {
            // Dirty chunk tracking only starts for arenas whose tags allow terrain damage,
            // matching the checks made when the match closes.
            if (terrainRecoveryEnabled(arenaConfig)) {
                services.dirtyChunks().begin(arenaConfig);
            }
            MatchInstallConfig installConfig = new MatchInstallConfig(
                nextMatchId(matchConfig),
                matchConfig,
                matchModeConfig,
                arenaConfig,
                teams,
                MatchPhase.RUNNING
            );
            activeMatch = definition.create(installConfig, services);
            activeDefinition = definition;
            activeInstallConfig = installConfig;
            activeArenaId = arena.config().id();
            return ArcadeResult.applied();
        } catch (RuntimeException ex) {
            // Rollback: clears the active fields, drops any dirty chunk record for the space, and
            // frees the arena, leaving the runtime as it was before the call.
            activeMatch = null;
            activeDefinition = null;
            activeInstallConfig = null;
            activeArenaId = null;
            services.dirtyChunks().clear(arena.config().spaceId());
            arena.markAvailable();
            return ArcadeResult.failed(ex.getMessage());
        }
    }

    public void registerArena(ArenaConfig arenaConfig) {
        Objects.requireNonNull(arenaConfig, "arenaConfig");
        // The space state is created once per space id and reused, so re-registering an arena
        // config keeps the space's current status.
        ArenaSpaceRuntimeState space = arenaSpaces.computeIfAbsent(arenaConfig.spaceId(), ArenaSpaceRuntimeState::new);
        arenas.put(arenaConfig.id(), new ArenaRuntimeState(arenaConfig, space));
    }

    public void registerDefinition(MatchDefinition<?> definition) {
        Objects.requireNonNull(definition, "definition");
        definitions.put(definition.modeId(), definition);
    }

    public Optional<MatchRuntime<?>> activeMatch() {
        return Optional.ofNullable(activeMatch);
    }

    public Optional<ArenaRuntimeState> activeArena() {
        return activeArenaId == null ? Optional.empty() : arena(activeArenaId);
    }

    public Optional<MatchRuntime<?>> match(MatchId matchId) {
        Objects.requireNonNull(matchId, "matchId");
        if (activeMatch == null) {
            return Optional.empty();
        }
        return activeMatch.state().core().matchId().equals(matchId) ? Optional.of(activeMatch) : Optional.empty();
    }

    public Optional<MatchRuntime<?>> matchForPlayer(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        if (activeMatch == null) {
            return Optional.empty();
        }
        // A player whose presence is LEFT is treated as not in the match, even though their state
        // is still held.
        return activeMatch.state().players()
            .player(playerId)
            .filter(player -> player.presence() != PlayerPresence.LEFT)
            .map(ignored -> activeMatch);
    }

    public ViewScopes resolveViewScopes(UUID playerId, long gameTick, ViewScopes requestedScopes) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(requestedScopes, "requestedScopes");
        if (activeMatch == null || activeDefinition == null || activeInstallConfig == null) {
            // With no active match, only the CORE scope is granted, whatever was requested.
            return ViewScopes.of(CommonViewScopes.CORE);
        }
        return resolveMatchViewScopes(activeDefinition, activeMatch, activeInstallConfig, playerId, gameTick,
            requestedScopes
        ).with(CommonViewScopes.CORE);
    }

    public void buildView(UUID playerId, long gameTick, ViewScopes scopes, ViewBuilder builder) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(scopes, "scopes");
        Objects.requireNonNull(builder, "builder");
        if (activeMatch == null || activeDefinition == null || activeInstallConfig == null) {
            return;
        }
        buildMatchView(activeDefinition, activeMatch, activeInstallConfig, playerId, gameTick, scopes, builder);
    }

    public Optional<ArenaRuntimeState> arena(ArenaConfigId arenaId) {
        return Optional.ofNullable(arenas.get(Objects.requireNonNull(arenaId, "arenaId")));
    }

    public Map<ArenaConfigId, ArenaRuntimeState> arenas() {
        // Returns an unmodifiable copy, so callers cannot add or remove arenas through it.
        return Map.copyOf(arenas);
    }

    public List<ArenaConfig> availableArenas() {
        return arenas.values().stream()
            .filter(arena -> arena.status() == ArenaRuntimeStatus.AVAILABLE)
            .map(ArenaRuntimeState::config)
            .toList();
    }

    public ArcadeResult recoverArena(ArenaConfigId arenaId, ArenaRecoveryScope scope) {
        Objects.requireNonNull(arenaId, "arenaId");
        Objects.requireNonNull(scope, "scope");
        ArenaRuntimeState arena = arenas.get(arenaId);
        if (arena == null) {
            return ArcadeResult.rejected("unknown arena " + arenaId.value());
        }
        if (arena.status() == ArenaRuntimeStatus.IN_USE) {
            return ArcadeResult.rejected("arena is in use " + arenaId.value());
        }
        if (arena.status() == ArenaRuntimeStatus.RECOVERING) {
            return ArcadeResult.rejected("arena is already recovering " + arenaId.value());
        }
        // Arenas that disable terrain damage need no restore, so recovery just drops the record
        // and marks the arena available at once.
        if (!terrainRecoveryEnabled(arena.config())) {
            services.dirtyChunks().clear(arena.config().spaceId());
            arena.markAvailable();
            return ArcadeResult.applied();
        }
        // With DIRTY_ONLY and an untrusted record there are no dirty chunks to restore, so
        // recovery is rejected.
        if (scope != ArenaRecoveryScope.FULL && !services.dirtyChunks().hasTrustedDirtyChunks(arena.config().spaceId())) {
            return ArcadeResult.rejected("arena dirty chunk record is not trusted " + arenaId.value());
        }
        // FULL scope yields a full request; DIRTY_ONLY reaches here only with a trusted record, so
        // the request lists its dirty chunks.
        ArenaRecoveryRequest request = recoveryRequest(arena, scope, false);
        try {
            arena.startRecovery(services.arenaRecover().recover(arena.config(), request));
            return ArcadeResult.applied();
        } catch (RuntimeException exception) {
            // Falls back to the exception's simple class name so the failure message is never
            // null.
            String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            arena.markFailed(message);
            return ArcadeResult.failed(message);
        }
    }

    public boolean hasPendingLobbyReturn(UUID playerId) {
        return pendingLobbyReturnPlayers.contains(Objects.requireNonNull(playerId, "playerId"));
    }

    public ArcadeResult routeCommand(MatchContext context, MatchId matchId, MatchCommand command) {
        Objects.requireNonNull(matchId, "matchId");
        Objects.requireNonNull(command, "command");
        MatchContext normalizedContext = normalize(context);
        // Runs inside a turn; calling this while another turn is processing throws
        // IllegalStateException from enterRuntime.
        return executeTurn(() -> routeCommandNow(normalizedContext, matchId, command));
    }

    private ArcadeResult routeCommandNow(MatchContext context, MatchId matchId, MatchCommand command) {
        if (activeMatch == null) {
            return ArcadeResult.rejected("no active match");
        }
        if (!activeMatch.state().core().matchId().equals(matchId)) {
            return ArcadeResult.rejected("unknown match " + matchId.value());
        }
        MatchUpdate update = activeMatch.handleCommand(context, command);
        dispatchEvents(update);
        // A mode that reports no command result is treated as having applied the command.
        ActionReport commandResult = update.commandResult() == null ? ActionReport.applied() : update.commandResult();
        // After an applied leave, the player is sent to the lobby only if the match actually
        // marked them LEFT.
        if (commandResult.isApplied() && command instanceof LeaveMatchCommand(UUID playerId)) {
            activeMatch.state().players()
                .player(playerId)
                .filter(player -> player.presence() == PlayerPresence.LEFT)
                .ifPresent(ignored -> returnToLobby(playerId));
        }
        return new ArcadeResult(
            ArcadeOutcome.valueOf(commandResult.outcome().name()),
            commandResult.message()
        );
    }

    public ArcadeResult acceptFact(MatchContext context, MatchFact fact) {
        Objects.requireNonNull(fact, "fact");
        MatchContext normalizedContext = normalize(context);
        // During a turn, a fact is queued rather than handled, because handling it now would
        // reenter the match; settleTurn later runs it through acceptFactNow.
        if (processing) {
            // Queued facts report applied at once; a fact with no possible target is turned away
            // here instead of being queued.
            if (!hasFactTarget(fact)) {
                return ArcadeResult.ignored("no active match for fact");
            }
            pendingFacts.addLast(new PendingFact(normalizedContext, fact));
            return ArcadeResult.applied();
        }
        return executeTurn(() -> acceptFactNow(normalizedContext, fact));
    }

    private ArcadeResult acceptFactNow(MatchContext context, MatchFact fact) {
        boolean applied = false;
        services.observeFact(fact);
        // A connecting player goes to the lobby if a lobby return is still pending for them or no
        // match is running. For example, a player disconnected when a match closed is in the
        // pending set, and connecting clears it once both ports succeed.
        if (
            fact instanceof PlayerConnectionFact(UUID playerId, PlayerConnectionState state)
                && state == PlayerConnectionState.CONNECTED
                && (pendingLobbyReturnPlayers.contains(playerId) || activeMatch == null)
        ) {
            returnToLobby(playerId);
            applied = true;
        }
        // Every fact, including a connection fact already handled above, is also passed to the
        // active match.
        if (activeMatch != null) {
            MatchUpdate update = activeMatch.handleFact(context, fact);
            dispatchEvents(update);
            applied = true;
        }
        return applied ? ArcadeResult.applied() : ArcadeResult.ignored("no active match for fact");
    }

    public void tick(MatchContext context) {
        MatchContext normalizedContext = normalize(context);
        executeTurn(() -> tickNow(normalizedContext));
    }

    private void tickNow(MatchContext context) {
        // A match already in CLOSED is not ticked again; finalizeClosedMatch removes it during
        // settleTurn.
        if (activeMatch != null && activeMatch.state().core().phase() != MatchPhase.CLOSED) {
            MatchUpdate update = activeMatch.tick(context);
            dispatchEvents(update);
        }
        // Recovery tasks advance on every tick, even when no match is active.
        tickRecoveryTasks(context);
    }

    private void dispatchEvents(MatchUpdate update) {
        if (update == null || update.events().isEmpty()) {
            return;
        }
        for (DomainEvent event : update.events()) {
            // Only client UI events are forwarded; other domain events in the update are not acted
            // on here.
            if (event instanceof ClientUiEventDomainEvent uiEvent) {
                services.uiEvents().send(uiEvent.playerId(), uiEvent.event());
            }
        }
    }

    private boolean hasFactTarget(MatchFact fact) {
        // Mirrors the cases where acceptFactNow can apply a fact: any fact while a match is
        // active, or a CONNECTED fact, which may trigger a lobby return.
        return activeMatch != null
            || fact instanceof PlayerConnectionFact connection
            && connection.state() == PlayerConnectionState.CONNECTED;
    }

    private <T> T executeTurn(Supplier<T> action) {
        enterRuntime();
        try {
            // settleTurn runs while processing is still true, so facts raised during the settle
            // are queued too; if the action throws, settleTurn is skipped, but the flag is still
            // reset.
            T result = action.get();
            settleTurn();
            return result;
        } finally {
            exitRuntime();
        }
    }

    private void executeTurn(Runnable action) {
        enterRuntime();
        try {
            action.run();
            settleTurn();
        } finally {
            exitRuntime();
        }
    }

    // Drains facts queued during the turn and finalizes a closed match until nothing is left.
    private void settleTurn() {
        int processedFacts = 0;
        while (true) {
            if (!pendingFacts.isEmpty()) {
                // The count is per settle call: the 256th queued fact is processed, and taking a
                // 257th throws.
                if (++processedFacts > MAX_FACT_PUMP) {
                    throw new IllegalStateException("arcade fact pump exceeded " + MAX_FACT_PUMP + " facts");
                }
                PendingFact pending = pendingFacts.removeFirst();
                acceptFactNow(pending.context(), pending.fact());
                continue;
            }
            // Finalizing may queue new facts, for example through service callbacks; if so, the
            // loop drains them and checks for a closed match again.
            finalizeClosedMatch();
            if (pendingFacts.isEmpty()) {
                return;
            }
        }
    }

    private void enterRuntime() {
        if (processing) {
            throw new IllegalStateException("ArcadeRuntime is already processing");
        }
        processing = true;
    }

    private void exitRuntime() {
        processing = false;
    }

    private void finalizeClosedMatch() {
        if (activeMatch == null || activeMatch.state().core().phase() != MatchPhase.CLOSED) {
            return;
        }
        // Copies of the match and arena id are kept because the active fields are cleared before
        // players and the arena are handled.
        MatchRuntime<?> closedMatch = activeMatch;
        ArenaConfigId arenaId = activeArenaId;
        // Actors are cleaned and the close callback runs while the closed match is still the
        // active one.
        cleanupClosedMatchActors(closedMatch);
        services.onMatchClosed(closedMatch);
        activeMatch = null;
        activeDefinition = null;
        activeInstallConfig = null;
        activeArenaId = null;

        for (PlayerState player : closedMatch.state().players().players()) {
            // Disconnected players cannot be moved now, so they are marked for return on their
            // next connection; players who already left are not moved.
            if (player.presence() == PlayerPresence.DISCONNECTED) {
                pendingLobbyReturnPlayers.add(player.playerId());
            } else if (player.presence() != PlayerPresence.LEFT) {
                returnToLobby(player.playerId());
            }
        }
        if (arenaId == null) {
            return;
        }
        ArenaRuntimeState arena = arenas.get(arenaId);
        if (arena == null) {
            return;
        }
        // Dirty chunk tracking stops before recovery, so the record handed to recovery does not
        // grow afterwards.
        services.dirtyChunks().stop(arena.config().spaceId());
        if (!terrainRecoveryEnabled(arena.config())) {
            services.dirtyChunks().clear(arena.config().spaceId());
            arena.markAvailable();
            return;
        }
        // The closing path always asks for DIRTY_ONLY; with an untrusted record, recoveryRequest
        // yields a dirty-only request with an empty chunk set.
        ArenaRecoveryRequest request = recoveryRequest(arena, ArenaRecoveryScope.DIRTY_ONLY, false);
        try {
            arena.startRecovery(services.arenaRecover().recover(arena.config(), request));
        } catch (RuntimeException ex) {
            arena.markFailed(ex.getMessage());
        }
    }

    private void cleanupClosedMatchActors(MatchRuntime<?> closedMatch) {
        // Collects every body of every actor that is not already DELETED, with duplicate ids
        // removed, for one cleanup request.
        List<UUID> bodyIds = closedMatch.state().actors().actors().stream()
            .flatMap(actor -> actor.bodies().stream())
            .filter(body -> body.lifecycle() != BodyLifecycle.DELETED)
            .map(BodyState::bodyId)
            .distinct()
            .toList();
        if (bodyIds.isEmpty()) {
            return;
        }
        try {
            services.bodyCleaner().clean(new BodyCleanupRequest(
                closedMatch.state().core().levelId(),
                bodyIds
            ));
        } catch (RuntimeException ignored) {
            // Body cleanup is best effort and must not stop the match from closing.
        }
    }

    private void tickRecoveryTasks(MatchContext context) {
        // Iterates a snapshot of the space states, so an arena registered during a task tick does
        // not cause a ConcurrentModificationException.
        for (ArenaSpaceRuntimeState space : new LinkedHashSet<>(arenaSpaces.values())) {
            if (space.status() != ArenaRuntimeStatus.RECOVERING) {
                continue;
            }
            ArenaRecoveryTask task = space.recoveryTask().orElse(null);
            if (task == null) {
                // A space marked RECOVERING without a task can never complete, so it is failed
                // instead of being left recovering.
                space.markFailed("missing recovery task");
                continue;
            }
            ArenaRecoveryStatus status;
            try {
                status = task.tick(context);
            } catch (RuntimeException exception) {
                space.markFailed(exception.getMessage());
                continue;
            }
            if (status == ArenaRecoveryStatus.COMPLETED) {
                // On completion the dirty chunk record is dropped before the space becomes
                // available again; any other status besides FAILED leaves the space recovering
                // until a later tick.
                services.dirtyChunks().clear(space.spaceId());
                space.markAvailable();
            } else if (status == ArenaRecoveryStatus.FAILED) {
                space.markFailed(task.progress().message());
            }
        }
    }

    private void returnToLobby(UUID playerId) {
        // The spawn point is set before the teleport; if the spawn port fails, no teleport is
        // attempted and the player stays pending.
        PortResult spawnResult = services.spawnPointSetter().setSpawn(new SpawnPointRequest(playerId, config.lobbyPose()));
        if (!spawnResult.successful()) {
            pendingLobbyReturnPlayers.add(playerId);
            return;
        }
        PortResult teleportResult = services.teleporter().teleport(new TeleportRequest(playerId, config.lobbyPose()));
        if (!teleportResult.successful()) {
            pendingLobbyReturnPlayers.add(playerId);
            return;
        }
        // The pending entry is removed only after both ports report success.
        pendingLobbyReturnPlayers.remove(playerId);
    }

    private MatchContext normalize(MatchContext context) {
        // A null context is replaced by a context built with 0L.
        return context == null ? new MatchContext(0L) : context;
    }

    private ArenaRecoveryRequest recoveryRequest(
        ArenaRuntimeState arena,
        ArenaRecoveryScope preferredScope,
        boolean fallbackFull
    ) {
        // FULL never consults the dirty chunk record; DIRTY_ONLY uses the record only when it is
        // trusted, otherwise fallbackFull picks a full request or an empty dirty-only one.
        if (preferredScope == ArenaRecoveryScope.FULL) {
            return ArenaRecoveryRequest.full();
        }
        if (services.dirtyChunks().hasTrustedDirtyChunks(arena.config().spaceId())) {
            return ArenaRecoveryRequest.dirtyOnly(services.dirtyChunks().dirtyChunks(arena.config().spaceId()));
        }
        return fallbackFull ? ArenaRecoveryRequest.full() : ArenaRecoveryRequest.dirtyOnly(Set.of());
    }

    private static boolean terrainRecoveryEnabled(ArenaConfig arena) {
        return !arena.tags().contains(ArcadeMatchTags.TERRAIN_DAMAGE_DISABLED);
    }

    private MatchId nextMatchId(MatchConfig matchConfig) {
        // Appends a random UUID to the match config id, so reinstalling the same config gives a
        // distinct id, such as "duel-" followed by a fresh UUID.
        return MatchId.of(matchConfig.id().value() + "-" + UUID.randomUUID());
    }

    private static <M extends MatchModeState> void buildTypedView(
        MatchDefinition<M> definition,
        MatchRuntime<M> runtime,
        MatchInstallConfig installConfig,
        UUID playerId,
        long gameTick,
        ViewScopes scopes,
        ViewBuilder builder
    ) {
        MatchViewer<M> viewer = definition.viewer();
        viewer.buildView(
            new MatchViewContext(playerId, definition.modeId(), installConfig, gameTick),
            runtime.state(),
            scopes,
            builder
        );
    }

    private static <M extends MatchModeState> ViewScopes resolveTypedViewScopes(
        MatchDefinition<M> definition,
        MatchRuntime<M> runtime,
        MatchInstallConfig installConfig,
        UUID playerId,
        long gameTick,
        ViewScopes requestedScopes
    ) {
        return definition.viewer().resolveScopes(
            new MatchViewContext(playerId, definition.modeId(), installConfig, gameTick),
            runtime.state(),
            requestedScopes
        );
    }

    @SuppressWarnings("unchecked")
    private static void buildMatchView(
        MatchDefinition<?> definition,
        MatchRuntime<?> runtime,
        MatchInstallConfig installConfig,
        UUID playerId,
        long gameTick,
        ViewScopes scopes,
        ViewBuilder builder
    ) {
        buildTypedView((MatchDefinition<MatchModeState>) definition,
            (MatchRuntime<MatchModeState>) runtime,
            installConfig,
            playerId,
            gameTick,
            scopes,
            builder
        );
    }

    @SuppressWarnings("unchecked")
    private static ViewScopes resolveMatchViewScopes(
        MatchDefinition<?> definition,
        MatchRuntime<?> runtime,
        MatchInstallConfig installConfig,
        UUID playerId,
        long gameTick,
        ViewScopes requestedScopes
    ) {
        return resolveTypedViewScopes((MatchDefinition<MatchModeState>) definition,
            (MatchRuntime<MatchModeState>) runtime,
            installConfig,
            playerId,
            gameTick,
            requestedScopes
        );
    }

    /**
     * Snapshot of a fact and its normalized context, held until settleTurn drains the queue.
     */
    private record PendingFact(MatchContext context, MatchFact fact) {
        private PendingFact {
            Objects.requireNonNull(context, "context");
            Objects.requireNonNull(fact, "fact");
        }
    }
}
