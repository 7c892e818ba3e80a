/*
 * Holds one player's view-sync state: the last snapshot sent, the scopes the player asked for and
 * those last granted, a patch revision counter, and a bounded cache of command replies keyed by
 * request id. The sync path reads snapshot() and nextPatchRevision() to build a diff, then calls
 * applySnapshot with that patch's revision once it is sent. Replies are stored by cacheReply and
 * looked up by request id through cachedReply.
 */
package com.brabefen.taov.arcade.runtime.session;

import com.brabefen.taov.arcade.runtime.session.command.ClientCommandReply;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;
import com.brabefen.taov.arcade.runtime.view.ViewSnapshot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class GlobalSessionRecord {
    /**
     * Upper bound on cached replies; cacheReply evicts the earliest-inserted entries above it.
     */
    private static final int MAX_CACHED_REPLIES = 64;

    private final UUID playerId;
    /**
     * Insertion-ordered, so the first key is the oldest reply; putting a request id that is
     * already present replaces its value but keeps its original position.
     */
    private final LinkedHashMap<UUID, ClientCommandReply> commandReplies = new LinkedHashMap<>();
    private ViewSnapshot snapshot = ViewSnapshot.empty();
    private ViewScopes requestedScopes = ViewScopes.empty();
    private ViewScopes grantedScopes = ViewScopes.empty();
    /**
     * Highest revision applied so far, starting at 0, so the first patch is numbered 1.
     */
    private long patchRevision;

    public GlobalSessionRecord(UUID playerId) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
    }

    public UUID playerId() {
        return playerId;
    }

    public ViewSnapshot snapshot() {
        return snapshot;
    }

    public ViewScopes requestedScopes() {
        return requestedScopes;
    }

    public ViewScopes grantedScopes() {
        return grantedScopes;
    }

    public void requestedScopes(ViewScopes requestedScopes) {
        this.requestedScopes = Objects.requireNonNull(requestedScopes, "requestedScopes");
    }

    public void grantedScopes(ViewScopes grantedScopes) {
        this.grantedScopes = Objects.requireNonNull(grantedScopes, "grantedScopes");
    }

    /**
     * Only peeks at the next number; the counter moves only when applySnapshot is called.
     */
    public long nextPatchRevision() {
        return patchRevision + 1L;
    }

    public void applySnapshot(ViewSnapshot snapshot, long revision) {
        this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
        // Taking the max keeps the counter from moving backward if a lower revision is passed in.
        this.patchRevision = Math.max(this.patchRevision, revision);
    }

    public Optional<ClientCommandReply> cachedReply(UUID requestId) {
        return Optional.ofNullable(commandReplies.get(Objects.requireNonNull(requestId, "requestId")));
    }

    public void cacheReply(ClientCommandReply reply) {
        Objects.requireNonNull(reply, "reply");
        commandReplies.put(reply.requestId(), reply);
        // After a put that makes 65 entries, one pass removes the first-inserted key and the map
        // is back to 64.
        while (commandReplies.size() > MAX_CACHED_REPLIES) {
            UUID oldest = commandReplies.keySet().iterator().next();
            commandReplies.remove(oldest);
        }
    }

    public Map<UUID, ClientCommandReply> cachedReplies() {
        // Immutable copy; unlike the backing map, it has no defined iteration order.
        return Map.copyOf(commandReplies);
    }
}
