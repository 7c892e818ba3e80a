/*
 * Defines the join and leave commands a client can send, with their JSON encoding, and registers a
 * handler for each. Both handlers route a match command through the arcade runtime at the
 * context's game tick; joining names the match in its payload, while leaving finds the sender's
 * current match itself. register creates new handler instances on each call, so calling it twice
 * on one registry throws for a duplicate command.
 */
package com.brabefen.taov.arcade.runtime.session.command;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeResult;
import com.brabefen.taov.arcade.runtime.command.JoinMatchCommand;
import com.brabefen.taov.arcade.runtime.command.LeaveMatchCommand;
import com.brabefen.taov.arcade.runtime.identity.MatchId;
import com.brabefen.taov.arcade.runtime.match.MatchContext;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;

import java.util.Objects;

public final class ArcadeClientCommands {
    public static final ClientCommandType<JoinMatchPayload> JOIN_MATCH = new SimpleClientCommandType<>(
            TaovArcade.id("command/join_match"),
            JoinMatchPayload.class,
            payload -> {
                // Encodes only the match id's string value under the matchId key.
                JsonObject data = new JsonObject();
                data.addProperty("matchId", payload.matchId().value());
                return data;
            },
            data -> new JoinMatchPayload(MatchId.of(data.get("matchId").getAsString()))
    );

    public static final ClientCommandType<LeaveMatchPayload> LEAVE_MATCH = new SimpleClientCommandType<>(
            TaovArcade.id("command/leave_match"),
            LeaveMatchPayload.class,
            payload -> new JsonObject(),
            data -> LeaveMatchPayload.INSTANCE
    );

    private ArcadeClientCommands() {
    }

    public static void register(ClientCommandRegistry registry) {
        Objects.requireNonNull(registry, "registry");
        registry.register(new ClientCommandHandler<JoinMatchPayload>() {
            @Override
            public ClientCommandType<JoinMatchPayload> type() {
                return JOIN_MATCH;
            }

            @Override
            public ArcadeResult handle(ClientCommandContext context, JoinMatchPayload payload) {
                // Unknown match ids are rejected before routing, with the id in the message.
                if (context.runtime().match(payload.matchId()).isEmpty()) {
                    return ArcadeResult.rejected("unknown match " + payload.matchId().value());
                }
                return context.runtime().routeCommand(new MatchContext(context.gameTick()), payload.matchId(),
                        new JoinMatchCommand(context.playerId()));
            }
        });
        registry.register(new ClientCommandHandler<LeaveMatchPayload>() {
            @Override
            public ClientCommandType<LeaveMatchPayload> type() {
                return LEAVE_MATCH;
            }

            @Override
            public ArcadeResult handle(ClientCommandContext context, LeaveMatchPayload payload) {
                // The match comes from the sender's current membership, not the payload, so a
                // player cannot leave a match they are not in.
                MatchRuntime<?> match = context.runtime().matchForPlayer(context.playerId()).orElse(null);
                if (match == null) {
                    return ArcadeResult.rejected("player is not in a match");
                }
                return context.runtime().routeCommand(new MatchContext(context.gameTick()), match.state().core().matchId(),
                        new LeaveMatchCommand(context.playerId()));
            }
        });
    }

    public record JoinMatchPayload(MatchId matchId) {
        public JoinMatchPayload {
            Objects.requireNonNull(matchId, "matchId");
        }
    }

    public enum LeaveMatchPayload {
        INSTANCE
    }
}
