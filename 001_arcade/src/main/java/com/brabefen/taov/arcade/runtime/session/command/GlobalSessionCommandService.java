/*
 * Answers a client's command envelope on behalf of the sender's session. The service looks up the
 * session, returns a reply already cached for the request id, otherwise finds the handler by type
 * id, decodes and runs it, and caches the new reply in the session. Resending a request id thus
 * returns the stored reply instead of running the command again.
 */
package com.brabefen.taov.arcade.runtime.session.command;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeOutcome;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeResult;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntime;
import com.brabefen.taov.arcade.runtime.session.GlobalSessionRecord;
import com.brabefen.taov.arcade.runtime.session.GlobalSessionService;

import java.util.Objects;
import java.util.UUID;

public final class GlobalSessionCommandService {
    private final GlobalSessionService sessions;
    private final ClientCommandRegistry commands;

    public GlobalSessionCommandService(GlobalSessionService sessions, ClientCommandRegistry commands) {
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.commands = Objects.requireNonNull(commands, "commands");
    }

    public ClientCommandReply handle(UUID senderPlayerId, ClientCommandEnvelope envelope, ArcadeRuntime runtime, long gameTick) {
        Objects.requireNonNull(senderPlayerId, "senderPlayerId");
        Objects.requireNonNull(envelope, "envelope");
        Objects.requireNonNull(runtime, "runtime");
        GlobalSessionRecord session = sessions.session(senderPlayerId).orElse(null);
        // With no session there is nowhere to cache, so this rejection is rebuilt on every
        // attempt.
        if (session == null) {
            return new ClientCommandReply(envelope.requestId(), ArcadeOutcome.REJECTED, "player has no session");
        }
        ClientCommandReply cached = session.cachedReply(envelope.requestId()).orElse(null);
        if (cached != null) {
            return cached;
        }
        ClientCommandHandler<?> handler = commands.find(envelope.commandTypeId()).orElse(null);
        ClientCommandReply reply = handler == null
                ? new ClientCommandReply(envelope.requestId(), ArcadeOutcome.REJECTED, "unknown command type")
                : execute(handler, new ClientCommandContext(senderPlayerId, runtime, gameTick), envelope);
        // Cached whatever the outcome, including rejections and failures.
        session.cacheReply(reply);
        return reply;
    }

    private static <T> ClientCommandReply executeTyped(ClientCommandHandler<T> handler, ClientCommandContext context, ClientCommandEnvelope envelope) {
        try {
            T payload = handler.type().decode(envelope.payload());
            ArcadeResult result = Objects.requireNonNull(handler.handle(context, payload), "command result");
            return new ClientCommandReply(envelope.requestId(), result.outcome(), result.message());
        } catch (RuntimeException exception) {
            // Exceptions without a message fall back to their simple class name.
            String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            return new ClientCommandReply(envelope.requestId(), ArcadeOutcome.FAILED, message);
        }
    }

    /**
     * Captures the wildcard as T so the decoded payload's type matches the handler's parameter.
     */
    private static ClientCommandReply execute(ClientCommandHandler<?> handler, ClientCommandContext context, ClientCommandEnvelope envelope) {
        return executeTyped(handler, context, envelope);
    }
}
