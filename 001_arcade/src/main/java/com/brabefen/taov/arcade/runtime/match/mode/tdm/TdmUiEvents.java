/*
 * Declares the JSON wire form of five client UI events used by team deathmatch. Each
 * ClientUiEventType pairs a namespaced id and a payload class with a codec: encode builds a
 * JsonObject and decode rebuilds the record from the same keys. registerAll hands all five to a
 * ClientUiEventTypeRegistry, and the private helpers below share the handling of actor mentions,
 * vectors, source hints and optional fields. Encoders leave out absent Optional values instead of
 * writing null, and decoders read a missing or JSON null key back as Optional.empty, so both sides
 * must keep the key names in step.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.fact.BodyHitSourceHint;
import com.brabefen.taov.arcade.runtime.fact.Vector3dValue;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.feedback.DamageFeedbackKind;
import com.brabefen.taov.arcade.runtime.match.mode.common.BattleSummaryNotice;
import com.brabefen.taov.arcade.runtime.match.mode.common.TeamAutoBalanceNotice;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventCodec;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventType;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventTypeRegistry;

import java.util.Optional;
import java.util.UUID;

public final class TdmUiEvents {
    /**
     * Body damage feedback. Enum fields travel as their name() and come back through valueOf, so
     * renaming a DamageFeedbackKind constant makes payloads written with the old name throw
     * IllegalArgumentException on decode.
     */
    public static final ClientUiEventType<TdmDamageNotice> DAMAGE_NOTICE = new ClientUiEventType<>(
            TaovArcade.id("ui_event/tdm/body_damage_notice"),
            TdmDamageNotice.class,
            new ClientUiEventCodec<>() {
                @Override
                public JsonObject encode(TdmDamageNotice value) {
                    JsonObject data = new JsonObject();
                    data.addProperty("kind", value.kind().name());
                    data.addProperty("body_id", value.bodyId().toString());
                    data.addProperty("damage", value.damage());
                    data.addProperty("hit_count", value.hitCount());
                    data.addProperty("window_ticks", value.windowTicks());
                    // source_hint is written only when the notice carries one, and its inner
                    // object may itself be empty if the hint has no impact velocity.
                    value.sourceHint().ifPresent(sourceHint -> data.add("source_hint", encodeSourceHint(sourceHint)));
                    return data;
                }

                @Override
                public TdmDamageNotice decode(JsonObject data) {
                    // Required keys are read with get(...) directly, so a payload missing kind,
                    // body_id, damage, hit_count or window_ticks fails with a
                    // NullPointerException. Only source_hint may be absent.
                    return new TdmDamageNotice(
                            DamageFeedbackKind.valueOf(data.get("kind").getAsString()),
                            UUID.fromString(data.get("body_id").getAsString()),
                            data.get("damage").getAsDouble(),
                            data.get("hit_count").getAsInt(),
                            data.get("window_ticks").getAsLong(),
                            decodeSourceHint(data)
                    );
                }
            }
    );

    /**
     * Award notice: kind and score_delta are always written, and the five Optional fields only
     * when present.
     */
    public static final ClientUiEventType<TdmAwardNotice> AWARD_NOTICE = new ClientUiEventType<>(
            TaovArcade.id("ui_event/tdm/award_notice"),
            TdmAwardNotice.class,
            new ClientUiEventCodec<>() {
                @Override
                public JsonObject encode(TdmAwardNotice value) {
                    JsonObject data = new JsonObject();
                    data.addProperty("kind", value.kind().name());
                    data.addProperty("score_delta", value.scoreDelta());
                    value.actorId().ifPresent(actorId -> data.addProperty("actor_id", actorId.value()));
                    value.bodyId().ifPresent(bodyId -> data.addProperty("body_id", bodyId.toString()));
                    value.subjectPlayerId().ifPresent(playerId -> data.addProperty("subject_player_id", playerId.toString()));
                    // Ratio and damage are written as JSON numbers and read back with
                    // optionalDouble, so an absent value stays absent rather than becoming 0.
                    value.contributionRatio().ifPresent(ratio -> data.addProperty("contribution_ratio", ratio));
                    value.contributionDamage().ifPresent(damage -> data.addProperty("contribution_damage", damage));
                    return data;
                }

                @Override
                public TdmAwardNotice decode(JsonObject data) {
                    // Argument order must match the TdmAwardNotice constructor. Each optional key
                    // goes through its parser only when present, so a missing subject_player_id
                    // gives Optional.empty without calling UUID.fromString.
                    return new TdmAwardNotice(
                            TdmAwardNoticeKind.valueOf(data.get("kind").getAsString()),
                            data.get("score_delta").getAsDouble(),
                            optionalString(data, "actor_id").map(ActorId::of),
                            optionalString(data, "body_id").map(UUID::fromString),
                            optionalString(data, "subject_player_id").map(UUID::fromString),
                            optionalDouble(data, "contribution_ratio"),
                            optionalDouble(data, "contribution_damage")
                    );
                }
            }
    );

    /**
     * End-of-battle scoreboard: the target score, an optional winner, then a teams array and a
     * players array written in the iteration order of the scoreboard lists.
     */
    public static final ClientUiEventType<BattleSummaryNotice> BATTLE_SUMMARY = new ClientUiEventType<>(
            TaovArcade.id("ui_event/battle/summary"),
            BattleSummaryNotice.class,
            new ClientUiEventCodec<>() {
                @Override
                public JsonObject encode(BattleSummaryNotice value) {
                    JsonObject data = new JsonObject();
                    com.brabefen.taov.arcade.runtime.view.model.ScoreboardView scoreboard = value.scoreboard();
                    data.addProperty("target_score", scoreboard.targetScore());
                    scoreboard.winnerTeamId().ifPresent(winner -> data.addProperty("winner_team_id", winner.value()));
                    JsonArray teams = new JsonArray();
                    for (com.brabefen.taov.arcade.runtime.view.model.ScoreboardView.TeamScoreView team : scoreboard.teams()) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("id", team.teamId().value());
                        entry.addProperty("display_name", team.displayName());
                        entry.addProperty("score", team.score());
                        teams.add(entry);
                    }
                    data.add("teams", teams);
                    JsonArray players = new JsonArray();
                    for (com.brabefen.taov.arcade.runtime.view.model.ScoreboardView.PlayerScoreView player : scoreboard.players()) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("id", player.playerId().toString());
                        // A player without a team gets no team_id key, which decode maps back to
                        // Optional.empty.
                        player.teamId().ifPresent(team -> entry.addProperty("team_id", team.value()));
                        entry.addProperty("score", player.score());
                        entry.addProperty("kills", player.kills());
                        entry.addProperty("deaths", player.deaths());
                        entry.addProperty("destroys", player.destroys());
                        players.add(entry);
                    }
                    data.add("players", players);
                    return data;
                }

                @Override
                public BattleSummaryNotice decode(JsonObject data) {
                    // Both lists are rebuilt in array order, so the client sees teams and players
                    // in the order the server wrote them.
                    java.util.ArrayList<com.brabefen.taov.arcade.runtime.view.model.ScoreboardView.TeamScoreView> teams = new java.util.ArrayList<>();
                    // The teams and players arrays must exist, because getAsJsonArray returns null
                    // for a missing key and the loop would then throw.
                    for (JsonElement team : data.getAsJsonArray("teams")) {
                        JsonObject value = team.getAsJsonObject();
                        teams.add(new com.brabefen.taov.arcade.runtime.view.model.ScoreboardView.TeamScoreView(
                                TeamId.of(value.get("id").getAsString()),
                                value.get("display_name").getAsString(),
                                value.get("score").getAsDouble()
                        ));
                    }
                    java.util.ArrayList<com.brabefen.taov.arcade.runtime.view.model.ScoreboardView.PlayerScoreView> players = new java.util.ArrayList<>();
                    for (JsonElement player : data.getAsJsonArray("players")) {
                        JsonObject value = player.getAsJsonObject();
                        players.add(new com.brabefen.taov.arcade.runtime.view.model.ScoreboardView.PlayerScoreView(
                                UUID.fromString(value.get("id").getAsString()),
                                optionalString(value, "team_id").map(TeamId::of),
                                value.get("score").getAsDouble(),
                                value.get("kills").getAsInt(),
                                value.get("deaths").getAsInt(),
                                value.get("destroys").getAsInt()
                        ));
                    }
                    // Arguments follow the ScoreboardView order: teams, players, target score,
                    // winner. A winner_team_id that is absent or null means no winner.
                    return new BattleSummaryNotice(new com.brabefen.taov.arcade.runtime.view.model.ScoreboardView(
                            teams,
                            players,
                            data.get("target_score").getAsDouble(),
                            optionalString(data, "winner_team_id").map(TeamId::of)
                    ));
                }
            }
    );

    /**
     * Destruction notice: one mention for the destroyed actor plus a contributors array, with each
     * element encoded by encodeMention.
     */
    public static final ClientUiEventType<TdmActorDestroyNotice> ACTOR_DESTROYED = new ClientUiEventType<>(
            TaovArcade.id("ui_event/battle/actor_destroyed"),
            TdmActorDestroyNotice.class,
            new ClientUiEventCodec<>() {
                @Override
                public JsonObject encode(TdmActorDestroyNotice value) {
                    JsonObject data = new JsonObject();
                    data.add("destroyed", encodeMention(value.destroyed()));
                    JsonArray contributors = new JsonArray();
                    // An empty contributor list still writes an empty array, which decode relies
                    // on because it reads contributors unconditionally.
                    value.contributors().forEach(mention -> contributors.add(encodeMention(mention)));
                    data.add("contributors", contributors);
                    return data;
                }

                @Override
                public TdmActorDestroyNotice decode(JsonObject data) {
                    // Contributors keep their array order.
                    java.util.ArrayList<TdmActorDestroyNotice.ActorMention> contributors = new java.util.ArrayList<>();
                    for (JsonElement element : data.getAsJsonArray("contributors")) {
                        contributors.add(decodeMention(element.getAsJsonObject()));
                    }
                    return new TdmActorDestroyNotice(
                            decodeMention(data.getAsJsonObject("destroyed")),
                            contributors
                    );
                }
            }
    );

    /**
     * Team auto-balance notice. All three keys are required on decode.
     */
    public static final ClientUiEventType<TeamAutoBalanceNotice> TEAM_AUTO_BALANCED = new ClientUiEventType<>(
            TaovArcade.id("ui_event/battle/team_auto_balanced"),
            TeamAutoBalanceNotice.class,
            new ClientUiEventCodec<>() {
                @Override
                public JsonObject encode(TeamAutoBalanceNotice value) {
                    JsonObject data = new JsonObject();
                    data.addProperty("previous_team_id", value.previousTeamId().value());
                    data.addProperty("new_team_id", value.newTeamId().value());
                    data.addProperty("role_preserved", value.rolePreserved());
                    return data;
                }

                @Override
                public TeamAutoBalanceNotice decode(JsonObject data) {
                    return new TeamAutoBalanceNotice(
                            TeamId.of(data.get("previous_team_id").getAsString()),
                            TeamId.of(data.get("new_team_id").getAsString()),
                            data.get("role_preserved").getAsBoolean()
                    );
                }
            }
    );

    private TdmUiEvents() {
    }

    /**
     * Registers each of the five event types declared above with the given registry.
     */
    public static void registerAll(ClientUiEventTypeRegistry registry) {
        registry.register(DAMAGE_NOTICE);
        registry.register(AWARD_NOTICE);
        registry.register(BATTLE_SUMMARY);
        registry.register(ACTOR_DESTROYED);
        registry.register(TEAM_AUTO_BALANCED);
    }

    /**
     * Always writes blueprint, and writes player or team only when present, so a mention with
     * neither encodes as an object holding blueprint alone.
     */
    private static JsonObject encodeMention(TdmActorDestroyNotice.ActorMention mention) {
        JsonObject data = new JsonObject();
        data.addProperty("blueprint", mention.blueprintDisplayName());
        mention.representativePlayerId().ifPresent(id -> data.addProperty("player", id.toString()));
        mention.representativeTeamId().ifPresent(id -> data.addProperty("team", id.value()));
        return data;
    }

    /**
     * Reverses encodeMention. blueprint is required, and player is parsed as a UUID and team
     * through TeamId.of only when the key is present and not null.
     */
    private static TdmActorDestroyNotice.ActorMention decodeMention(JsonObject data) {
        return new TdmActorDestroyNotice.ActorMention(
                data.get("blueprint").getAsString(),
                optionalString(data, "player").map(UUID::fromString),
                optionalString(data, "team").map(TeamId::of)
        );
    }

    /**
     * Only impact_velocity is carried, so a hint without it encodes as an empty object.
     */
    private static JsonObject encodeSourceHint(BodyHitSourceHint sourceHint) {
        JsonObject data = new JsonObject();
        sourceHint.impactVelocity().ifPresent(velocity -> data.add("impact_velocity", encodeVector(velocity)));
        return data;
    }

    /**
     * Returns empty when source_hint is missing, JSON null or not an object, so a malformed hint
     * is dropped rather than failing the whole notice.
     */
    private static Optional<BodyHitSourceHint> decodeSourceHint(JsonObject data) {
        JsonElement source = data.get("source_hint");
        if (source == null || source.isJsonNull() || !source.isJsonObject()) {
            return Optional.empty();
        }
        JsonObject sourceObject = source.getAsJsonObject();
        // A non-object impact_velocity is likewise ignored, but an object that is present must
        // still have x, y and z.
        Optional<Vector3dValue> impactVelocity = optionalObject(sourceObject, "impact_velocity")
                .map(TdmUiEvents::decodeVector);
        // The rebuilt hint is kept only if hasAny returns true for it. Otherwise the notice gets
        // Optional.empty rather than a hint that hasAny rejects.
        return Optional.of(new BodyHitSourceHint(impactVelocity)).filter(BodyHitSourceHint::hasAny);
    }

    /**
     * Vectors are plain objects with numeric x, y and z keys, and decodeVector reads the same
     * three keys.
     */
    private static JsonObject encodeVector(Vector3dValue value) {
        JsonObject data = new JsonObject();
        data.addProperty("x", value.x());
        data.addProperty("y", value.y());
        data.addProperty("z", value.z());
        return data;
    }

    /**
     * All three components are required, and a missing one throws NullPointerException.
     */
    private static Vector3dValue decodeVector(JsonObject data) {
        return new Vector3dValue(
                data.get("x").getAsDouble(),
                data.get("y").getAsDouble(),
                data.get("z").getAsDouble()
        );
    }

    /**
     * Treats an absent value, JSON null and any non-object value alike as empty.
     */
    private static Optional<JsonObject> optionalObject(JsonObject data, String name) {
        JsonElement value = data.get(name);
        if (value == null || value.isJsonNull() || !value.isJsonObject()) {
            return Optional.empty();
        }
        return Optional.of(value.getAsJsonObject());
    }

    /**
     * Only absence and JSON null count as empty. Any other value goes to getAsString, so a number
     * such as 5 comes back as "5".
     */
    private static Optional<String> optionalString(JsonObject data, String name) {
        JsonElement value = data.get(name);
        if (value == null || value.isJsonNull()) {
            return Optional.empty();
        }
        return Optional.of(value.getAsString());
    }

    /**
     * Absent or null gives empty, and a string primitive is parsed by Gson, so "0.5" yields 0.5.
     */
    private static Optional<Double> optionalDouble(JsonObject data, String name) {
        JsonElement value = data.get(name);
        if (value == null || value.isJsonNull()) {
            return Optional.empty();
        }
        return Optional.of(value.getAsDouble());
    }
}
