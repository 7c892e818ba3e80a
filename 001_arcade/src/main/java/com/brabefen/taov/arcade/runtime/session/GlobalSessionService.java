/*
 * Keeps one GlobalSessionRecord per player and turns the runtime's view into incremental patches
 * for each. sync resolves granted scopes from the requested ones, lets the runtime and then every
 * registered contributor write into a fresh ViewBuilder, diffs the result against the last
 * snapshot sent, and hands any non-empty patch to the sink before recording it. A player must be
 * opened before requestScopes or sync do anything for them.
 */
package com.brabefen.taov.arcade.runtime.session;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntime;
import com.brabefen.taov.arcade.runtime.view.ViewBuilder;
import com.brabefen.taov.arcade.runtime.view.ViewPatch;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;
import com.brabefen.taov.arcade.runtime.view.ViewSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class GlobalSessionService {
    /**
     * Insertion-ordered, so syncAll visits players in the order they were first opened.
     */
    private final LinkedHashMap<UUID, GlobalSessionRecord> sessions = new LinkedHashMap<>();
    private final SessionPatchSink patchSink;
    private final List<SessionViewContributor> viewContributors = new ArrayList<>();

    public GlobalSessionService(SessionPatchSink patchSink) {
        // A null sink becomes NOOP so sync can call send unconditionally.
        this.patchSink = patchSink == null ? SessionPatchSink.NOOP : patchSink;
    }

    public GlobalSessionRecord open(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // Opening an already open player returns the existing record with its snapshot and
        // revision intact.
        return sessions.computeIfAbsent(playerId, GlobalSessionRecord::new);
    }

    public void registerViewContributor(SessionViewContributor contributor) {
        viewContributors.add(Objects.requireNonNull(contributor, "contributor"));
    }

    public Optional<GlobalSessionRecord> session(UUID playerId) {
        return Optional.ofNullable(sessions.get(Objects.requireNonNull(playerId, "playerId")));
    }

    public void close(UUID playerId) {
        sessions.remove(Objects.requireNonNull(playerId, "playerId"));
    }

    public Map<UUID, GlobalSessionRecord> sessions() {
        return Map.copyOf(sessions);
    }

    public void requestScopes(UUID playerId, ViewScopes requestedScopes) {
        GlobalSessionRecord session = sessions.get(Objects.requireNonNull(playerId, "playerId"));
        // Scopes for a player without an open session are dropped without error.
        if (session != null) {
            session.requestedScopes(Objects.requireNonNull(requestedScopes, "requestedScopes"));
        }
    }

    public Optional<ViewPatch> sync(UUID playerId, ArcadeRuntime runtime, long gameTick) {
        Objects.requireNonNull(runtime, "runtime");
        GlobalSessionRecord session = sessions.get(Objects.requireNonNull(playerId, "playerId"));
        if (session == null) {
            return Optional.empty();
        }
        ViewBuilder builder = new ViewBuilder();
        ViewScopes grantedScopes = runtime.resolveViewScopes(playerId, gameTick, session.requestedScopes());
        // Stored before building, so the record shows the scopes this view was built with.
        session.grantedScopes(grantedScopes);
        runtime.buildView(playerId, gameTick, grantedScopes, builder);
        // Contributors run after the runtime, in registration order, on the same builder.
        viewContributors.forEach(contributor -> contributor.buildView(playerId, runtime, gameTick, grantedScopes, builder));
        ViewSnapshot current = builder.build();
        // The first sync diffs against the record's empty starting snapshot, so it carries the
        // whole view.
        ViewPatch patch = ViewPatch.diff(session.nextPatchRevision(), session.snapshot(), current);
        // An unchanged view sends nothing and leaves the counter alone, so the next real patch
        // gets the same revision number.
        if (patch.isEmpty()) {
            return Optional.empty();
        }
        patchSink.send(playerId, patch);
        // Recorded only after send returns; if send throws, the old snapshot stays and the next
        // sync diffs from it again.
        session.applySnapshot(current, patch.revision());
        return Optional.of(patch);
    }

    public void syncAll(ArcadeRuntime runtime, long gameTick) {
        // Walks the live key set, so sessions must not be opened or closed from a sink or
        // contributor while this loop runs.
        for (UUID playerId : sessions.keySet()) {
            sync(playerId, runtime, gameTick);
        }
    }
}
