/*
 * Declares five client command types, each pairing an identifier with JSON encode and decode
 * functions for its payload, and registers a handler for each that turns the decoded payload into
 * a match command. At handling time the handler finds the sending player's match through the
 * runtime, rejects the command if there is none, and otherwise routes the built command to that
 * match with a MatchContext carrying the current game tick. The payload records reject null
 * fields, so a handler never receives a payload with a missing ID.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeResult;
import com.brabefen.taov.arcade.runtime.command.ChooseRoleCommand;
import com.brabefen.taov.arcade.runtime.command.ChooseTeamCommand;
import com.brabefen.taov.arcade.runtime.command.DeployAndMountCommand;
import com.brabefen.taov.arcade.runtime.command.MatchCommand;
import com.brabefen.taov.arcade.runtime.command.MountCommand;
import com.brabefen.taov.arcade.runtime.command.RedeployCommand;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchContext;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandContext;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandHandler;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandRegistry;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandType;
import com.brabefen.taov.arcade.runtime.session.command.SimpleClientCommandType;

import java.util.Objects;
import java.util.UUID;

public final class TdmClientCommands {
    /**
     * Encodes the team as one "teamId" string property and decodes it under the same key, so
     * renaming one side breaks the round trip; a missing key makes data.get return null and
     * getAsString throw.
     */
    public static final ClientCommandType<ChooseTeamPayload> CHOOSE_TEAM = new SimpleClientCommandType<>(
        TaovArcade.id("command/tdm/choose_team"),
        ChooseTeamPayload.class,
        payload -> encode("teamId", payload.teamId().value()),
        data -> new ChooseTeamPayload(TeamId.of(data.get("teamId").getAsString()))
    );
    public static final ClientCommandType<ChooseRolePayload> CHOOSE_ROLE = new SimpleClientCommandType<>(
        TaovArcade.id("command/tdm/choose_role"),
        ChooseRolePayload.class,
        payload -> encode("roleId", payload.roleId().value()),
        data -> new ChooseRolePayload(RoleId.of(data.get("roleId").getAsString()))
    );
    /**
     * Writes and reads back two string properties, "blueprintEntryId" and "deployAreaId", under
     * matching keys.
     */
    public static final ClientCommandType<DeployAndMountPayload> DEPLOY_AND_MOUNT = new SimpleClientCommandType<>(
        TaovArcade.id("command/tdm/deploy_and_mount"),
        DeployAndMountPayload.class,
        payload -> {
            var data = new com.google.gson.JsonObject();
            data.addProperty("blueprintEntryId", payload.blueprintEntryId().value());
            data.addProperty("deployAreaId", payload.deployAreaId().value());
            return data;
        },
        data -> new DeployAndMountPayload(
            BlueprintEntryId.of(data.get("blueprintEntryId").getAsString()),
            ArenaAreaId.of(data.get("deployAreaId").getAsString())
        )
    );
    /**
     * The body UUID travels in its toString form and is parsed back with UUID.fromString, which
     * throws IllegalArgumentException on a malformed string.
     */
    public static final ClientCommandType<MountPayload> MOUNT = new SimpleClientCommandType<>(
        TaovArcade.id("command/tdm/mount"),
        MountPayload.class,
        payload -> {
            var data = new com.google.gson.JsonObject();
            data.addProperty("actorId", payload.actorId().value());
            data.addProperty("bodyId", payload.bodyId().toString());
            data.addProperty("mountId", payload.mountId().value());
            return data;
        },
        data -> new MountPayload(
            ActorId.of(data.get("actorId").getAsString()),
            UUID.fromString(data.get("bodyId").getAsString()),
            MountId.of(data.get("mountId").getAsString())
        )
    );
    /**
     * No fields are needed: encoding yields an empty object, and decoding ignores the data and
     * returns the single enum constant.
     */
    public static final ClientCommandType<RedeployPayload> REDEPLOY = new SimpleClientCommandType<>(
        TaovArcade.id("command/tdm/redeploy"),
        RedeployPayload.class,
        payload -> new com.google.gson.JsonObject(),
        data -> RedeployPayload.INSTANCE
    );

    private TdmClientCommands() {
    }

    /**
     * Each factory takes the player ID from the command context, never from the payload, and
     * combines it with the payload fields.
     */
    public static void register(ClientCommandRegistry registry) {
        Objects.requireNonNull(registry, "registry");
        registry.register(handler(CHOOSE_TEAM, (context, payload) ->
            new ChooseTeamCommand(context.playerId(), payload.teamId())));
        registry.register(handler(CHOOSE_ROLE, (context, payload) ->
            new ChooseRoleCommand(context.playerId(), payload.roleId())));
        registry.register(handler(DEPLOY_AND_MOUNT, (context, payload) ->
            new DeployAndMountCommand(context.playerId(), payload.blueprintEntryId(), payload.deployAreaId())));
        registry.register(handler(MOUNT, (context, payload) ->
            new MountCommand(context.playerId(), payload.actorId(), payload.bodyId(), payload.mountId())));
        registry.register(handler(REDEPLOY, (context, payload) ->
            new RedeployCommand(context.playerId())));
    }

    /**
     * Wraps a command type and factory into a handler; the factory runs only after a match is
     * found, so no command is built for a player outside any match.
     */
    private static <T> ClientCommandHandler<T> handler(
        ClientCommandType<T> type,
        CommandFactory<T> commandFactory
    ) {
        return new ClientCommandHandler<>() {
            @Override
            public ClientCommandType<T> type() {
                return type;
            }

            @Override
            public ArcadeResult handle(ClientCommandContext context, T payload) {
                // The match is looked up on every call rather than captured at registration.
                MatchRuntime<?> match = context.runtime()
                    .matchForPlayer(context.playerId())
                    .orElse(null);
                if (match == null) {
                    return ArcadeResult.rejected("player is not in a match");
                }
                // The match ID is read from the found match's state, and the context's game tick
                // is wrapped in a fresh MatchContext for this one routing call.
                return context.runtime().routeCommand(
                    new MatchContext(context.gameTick()),
                    match.state().core().matchId(),
                    commandFactory.create(context, payload)
                );
            }
        };
    }

    /**
     * Builds a one-property JSON object for the two single-string payload encoders.
     */
    private static com.google.gson.JsonObject encode(String name, String value) {
        var data = new com.google.gson.JsonObject();
        data.addProperty(name, value);
        return data;
    }

    /**
     * Lets each registration supply only command construction while the shared handler body does
     * lookup and routing.
     */
    @FunctionalInterface
    private interface CommandFactory<T> {
        MatchCommand create(ClientCommandContext context, T payload);
    }

    public record ChooseTeamPayload(TeamId teamId) {
        public ChooseTeamPayload {
            Objects.requireNonNull(teamId, "teamId");
        }
    }

    public record ChooseRolePayload(RoleId roleId) {
        public ChooseRolePayload {
            Objects.requireNonNull(roleId, "roleId");
        }
    }

    public record DeployAndMountPayload(BlueprintEntryId blueprintEntryId, ArenaAreaId deployAreaId) {
        public DeployAndMountPayload {
            Objects.requireNonNull(blueprintEntryId, "blueprintEntryId");
            Objects.requireNonNull(deployAreaId, "deployAreaId");
        }
    }

    public record MountPayload(ActorId actorId, UUID bodyId, MountId mountId) {
        public MountPayload {
            Objects.requireNonNull(actorId, "actorId");
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(mountId, "mountId");
        }
    }

    /**
     * A single-constant enum serves as the empty payload; every decode returns the same INSTANCE.
     */
    public enum RedeployPayload {
        INSTANCE
    }
}
