/*
 * Defines the set of view data types, each pairing an id path, a view model class and a Gson codec
 * that turns the view record into a JsonObject and back again. Each encode writes named keys from
 * the record's accessors, and the matching decode reads the same keys, so the two halves of every
 * codec must agree on names and value formats. Shared private helpers handle the nested poses,
 * areas, boxes, tags, bodies and optional strings, and several codecs call them. Enums travel as
 * constant names, UUIDs as canonical strings and typed ids as their value(), rebuilt from strings
 * with of. registerAll hands all twelve constants to a registry.
 */
package com.brabefen.taov.arcade.runtime.view;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.ArenaConfigId;
import com.brabefen.taov.arcade.runtime.identity.ArenaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.MatchId;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.MountLocalPosition;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;
import com.brabefen.taov.arcade.runtime.view.model.ActorDirectoryView;
import com.brabefen.taov.arcade.runtime.view.model.ActorHudMarkerKind;
import com.brabefen.taov.arcade.runtime.view.model.ActorHudMarkersView;
import com.brabefen.taov.arcade.runtime.view.model.BlueprintCatalogView;
import com.brabefen.taov.arcade.runtime.view.model.DeployAreaBlueprintOptionsView;
import com.brabefen.taov.arcade.runtime.view.model.LocalMountView;
import com.brabefen.taov.arcade.runtime.view.model.LocalPlayerView;
import com.brabefen.taov.arcade.runtime.view.model.MatchArenaView;
import com.brabefen.taov.arcade.runtime.view.model.MatchSummaryView;
import com.brabefen.taov.arcade.runtime.view.model.RoleCatalogView;
import com.brabefen.taov.arcade.runtime.view.model.ScoreboardView;
import com.brabefen.taov.arcade.runtime.view.model.TeamDirectoryView;
import com.brabefen.taov.arcade.runtime.view.model.TeamPopulationView;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Holds only static constants and helpers, and the private constructor keeps it from being
 * instantiated. Decoding is strict unless stated otherwise. The helpers read required keys with
 * get, so a missing key, a JSON null or a value of the wrong kind throws. Only the spots that
 * check has or isJsonNull tolerate absent data.
 */
public final class CommonViewTypes {

    /**
     * Each constant is built from an id path, the view class and an anonymous codec. Encode and
     * decode must mirror each other: a key renamed in encode alone makes decode meet a null
     * element and throw.
     */
    public static final ViewDataType<MatchSummaryView> MATCH_SUMMARY = new ViewDataType<>(
            TaovArcade.id("view/match_summary"),
            MatchSummaryView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(MatchSummaryView value) {
                    JsonObject data = new JsonObject();
                    data.addProperty("matchId", value.matchId().value());
                    data.addProperty("displayName", value.displayName());
                    data.addProperty("matchModeId", value.matchModeId().value());
                    // The phase goes out as its enum constant name and comes back through valueOf.
                    // Renaming a MatchPhase constant therefore makes payloads that carry the old
                    // name fail to decode with IllegalArgumentException.
                    data.addProperty("phase", value.phase().name());
                    data.addProperty("joined", value.joined());
                    return data;
                }

                @Override
                public MatchSummaryView decode(JsonObject data) {
                    // Every field is required here. A missing key makes get return null and the
                    // following getAs call throw NullPointerException, so decode fails rather than
                    // building a partial summary.
                    return new MatchSummaryView(
                            MatchId.of(string(data, "matchId")),
                            string(data, "displayName"),
                            MatchModeId.of(string(data, "matchModeId")),
                            MatchPhase.valueOf(string(data, "phase")),
                            bool(data, "joined")
                    );
                }
            }
    );

    public static final ViewDataType<LocalPlayerView> LOCAL_PLAYER = new ViewDataType<>(
            TaovArcade.id("view/local_player"),
            LocalPlayerView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(LocalPlayerView value) {
                    JsonObject data = new JsonObject();
                    // The player UUID is written in canonical string form and parsed back with
                    // UUID.fromString, which throws on malformed text.
                    data.addProperty("playerId", value.playerId().toString());
                    data.addProperty("presence", value.presence().name());
                    // optional always writes the key. A present team id goes out as its string,
                    // and an empty one as JSON null, e.g. {"teamId":null}. optionalString later
                    // turns that null back into Optional.empty().
                    optional(data, "teamId", value.teamId().map(TeamId::value));
                    optional(data, "roleId", value.roleId().map(RoleId::value));
                    data.addProperty("lifeState", value.lifeState().name());
                    return data;
                }

                @Override
                public LocalPlayerView decode(JsonObject data) {
                    return new LocalPlayerView(
                            UUID.fromString(string(data, "playerId")),
                            PlayerPresence.valueOf(string(data, "presence")),
                            optionalString(data, "teamId").map(TeamId::of),
                            optionalString(data, "roleId").map(RoleId::of),
                            PlayerLifeState.valueOf(string(data, "lifeState"))
                    );
                }
            }
    );

    public static final ViewDataType<ScoreboardView> SCOREBOARD = new ViewDataType<>(
            TaovArcade.id("view/scoreboard"),
            ScoreboardView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(ScoreboardView value) {
                    JsonObject data = new JsonObject();
                    data.addProperty("targetScore", value.targetScore());
                    // The winner follows the same null-for-empty rule, so a view with no winner
                    // encodes {"winnerTeamId":null} rather than leaving the key out.
                    optional(data, "winnerTeamId", value.winnerTeamId().map(TeamId::value));
                    JsonArray teams = new JsonArray();
                    // Teams and players become two separate arrays of flat objects, written in the
                    // iteration order of the view's collections. Decode rebuilds them in that same
                    // array order.
                    value.teams().forEach(team -> {
                        JsonObject encoded = new JsonObject();
                        encoded.addProperty("teamId", team.teamId().value());
                        encoded.addProperty("displayName", team.displayName());
                        encoded.addProperty("score", team.score());
                        teams.add(encoded);
                    });
                    data.add("teams", teams);
                    JsonArray players = new JsonArray();
                    value.players().forEach(player -> {
                        JsonObject encoded = new JsonObject();
                        encoded.addProperty("playerId", player.playerId().toString());
                        // A player with no team gets an explicit null teamId, which optionalString
                        // on the decode side reads as empty.
                        optional(encoded, "teamId", player.teamId().map(TeamId::value));
                        encoded.addProperty("score", player.score());
                        encoded.addProperty("kills", player.kills());
                        encoded.addProperty("deaths", player.deaths());
                        encoded.addProperty("destroys", player.destroys());
                        players.add(encoded);
                    });
                    data.add("players", players);
                    return data;
                }

                @Override
                public ScoreboardView decode(JsonObject data) {
                    java.util.List<ScoreboardView.TeamScoreView> teams = new java.util.ArrayList<>();
                    // Unlike players below, teams is required. A missing teams key makes
                    // getAsJsonArray return null, and forEach then throws NullPointerException.
                    data.getAsJsonArray("teams").forEach(element -> {
                        JsonObject team = element.getAsJsonObject();
                        teams.add(new ScoreboardView.TeamScoreView(
                                TeamId.of(string(team, "teamId")),
                                string(team, "displayName"),
                                doubleValue(team, "score")
                        ));
                    });
                    java.util.List<ScoreboardView.PlayerScoreView> players = new java.util.ArrayList<>();
                    // A missing players key, or one holding something other than an array, decodes
                    // as no players instead of failing. For example, {"targetScore":10,"teams":[]}
                    // yields empty team and player lists and no winner.
                    JsonArray playerArray = data.has("players") && data.get("players").isJsonArray()
                            ? data.getAsJsonArray("players")
                            : new JsonArray();
                    playerArray.forEach(element -> {
                        JsonObject player = element.getAsJsonObject();
                        players.add(new ScoreboardView.PlayerScoreView(
                                UUID.fromString(string(player, "playerId")),
                                optionalString(player, "teamId").map(TeamId::of),
                                doubleValue(player, "score"),
                                integer(player, "kills"),
                                integer(player, "deaths"),
                                integer(player, "destroys")
                        ));
                    });
                    // The constructor takes teams, players, target score and winner in that order,
                    // which differs from the order the keys were written in.
                    return new ScoreboardView(
                            teams,
                            players,
                            doubleValue(data, "targetScore"),
                            optionalString(data, "winnerTeamId").map(TeamId::of)
                    );
                }
            }
    );

    public static final ViewDataType<MatchArenaView> MATCH_ARENA = new ViewDataType<>(
            TaovArcade.id("view/match_arena"),
            MatchArenaView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(MatchArenaView value) {
                    JsonObject data = new JsonObject();
                    data.addProperty("arenaConfigId", value.arenaConfigId().value());
                    data.addProperty("arenaId", value.arenaId().value());
                    data.addProperty("displayName", value.displayName());
                    data.addProperty("levelId", value.levelId());
                    // Arena-level tags and the main area are always written. The main area goes
                    // through encodeArea, the same helper used for each entry in areas.
                    data.add("tags", encodeTags(value.tags()));
                    data.add("mainArea", encodeArea(value.mainArea()));

                    JsonArray areas = new JsonArray();
                    value.areas().forEach(area -> {
                        JsonObject encoded = new JsonObject();
                        encoded.addProperty("areaId", area.areaId().value());
                        encoded.add("tags", encodeTags(area.tags()));
                        encoded.add("area", encodeArea(area.area()));
                        // Each optional part of an area is passed through orElse(null) to
                        // JsonObject.add, which stores a JSON null, so deployPose, teleportTarget
                        // and dynamicArea are always present as keys. On decode, the optional
                        // helpers map both null and a missing key to Optional.empty().
                        encoded.add("deployPose", area.deployPose().map(CommonViewTypes::encodePose).orElse(null));
                        encoded.add("teleportTarget", area.teleportTarget().map(CommonViewTypes::encodePose).orElse(null));
                        encoded.add("dynamicArea", area.dynamicArea().map(CommonViewTypes::encodeDynamicArea).orElse(null));
                        areas.add(encoded);
                    });
                    data.add("areas", areas);
                    return data;
                }

                @Override
                public MatchArenaView decode(JsonObject data) {
                    java.util.List<MatchArenaView.ArenaAreaView> areas = new java.util.ArrayList<>();
                    // The areas array and, per entry, areaId, tags and area are required. Only the
                    // pose and dynamic-area parts may be null or missing.
                    data.getAsJsonArray("areas").forEach(element -> {
                        JsonObject area = element.getAsJsonObject();
                        areas.add(new MatchArenaView.ArenaAreaView(
                                ArenaAreaId.of(string(area, "areaId")),
                                decodeTags(area.getAsJsonArray("tags")),
                                decodeArea(area.getAsJsonObject("area")),
                                optionalPose(area, "deployPose"),
                                optionalPose(area, "teleportTarget"),
                                optionalDynamicArea(area, "dynamicArea")
                        ));
                    });
                    return new MatchArenaView(
                            ArenaConfigId.of(string(data, "arenaConfigId")),
                            ArenaId.of(string(data, "arenaId")),
                            string(data, "displayName"),
                            string(data, "levelId"),
                            decodeTags(data.getAsJsonArray("tags")),
                            decodeArea(data.getAsJsonObject("mainArea")),
                            areas
                    );
                }
            }
    );

    public static final ViewDataType<TeamDirectoryView> TEAM_DIRECTORY = new ViewDataType<>(
            TaovArcade.id("view/team_directory"),
            TeamDirectoryView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(TeamDirectoryView value) {
                    JsonObject data = new JsonObject();
                    JsonArray teams = new JsonArray();
                    value.teams().forEach(team -> {
                        JsonObject encoded = new JsonObject();
                        encoded.addProperty("teamId", team.teamId().value());
                        encoded.addProperty("displayName", team.displayName());
                        // Team tags are written as an array of tag values and come back as an
                        // unmodifiable set from decodeTags.
                        encoded.add("tags", encodeTags(team.tags()));
                        teams.add(encoded);
                    });
                    data.add("teams", teams);
                    return data;
                }

                @Override
                public TeamDirectoryView decode(JsonObject data) {
                    java.util.List<TeamDirectoryView.TeamView> teams = new java.util.ArrayList<>();
                    // The teams array and each team's id, name and tags are required, so a team
                    // without a tags key fails to decode.
                    data.getAsJsonArray("teams").forEach(element -> {
                        JsonObject team = element.getAsJsonObject();
                        teams.add(new TeamDirectoryView.TeamView(
                                TeamId.of(string(team, "teamId")),
                                string(team, "displayName"),
                                decodeTags(team.getAsJsonArray("tags"))
                        ));
                    });
                    return new TeamDirectoryView(teams);
                }
            }
    );

    public static final ViewDataType<TeamPopulationView> TEAM_POPULATION = new ViewDataType<>(
            TaovArcade.id("view/team_population"),
            TeamPopulationView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(TeamPopulationView value) {
                    JsonObject data = new JsonObject();
                    JsonArray teams = new JsonArray();
                    value.teams().forEach(team -> {
                        JsonObject encoded = new JsonObject();
                        encoded.addProperty("teamId", team.teamId().value());
                        // The three counts are stored as separate integers. The codec checks no
                        // relation between them, such as connectedPlayers not exceeding players.
                        encoded.addProperty("players", team.players());
                        encoded.addProperty("connectedPlayers", team.connectedPlayers());
                        encoded.addProperty("alivePlayers", team.alivePlayers());
                        teams.add(encoded);
                    });
                    data.add("teams", teams);
                    return data;
                }

                @Override
                public TeamPopulationView decode(JsonObject data) {
                    java.util.List<TeamPopulationView.TeamPopulation> teams = new java.util.ArrayList<>();
                    // All three counts must be present for every team. They are read with
                    // getAsInt, which also accepts a numeric string such as "3".
                    data.getAsJsonArray("teams").forEach(element -> {
                        JsonObject team = element.getAsJsonObject();
                        teams.add(new TeamPopulationView.TeamPopulation(
                                TeamId.of(string(team, "teamId")),
                                integer(team, "players"),
                                integer(team, "connectedPlayers"),
                                integer(team, "alivePlayers")
                        ));
                    });
                    return new TeamPopulationView(teams);
                }
            }
    );

    public static final ViewDataType<RoleCatalogView> ROLE_CATALOG = new ViewDataType<>(
            TaovArcade.id("view/role_catalog"),
            RoleCatalogView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(RoleCatalogView value) {
                    JsonObject data = new JsonObject();
                    // The catalog is scoped to a single team id, which is written once at the top
                    // level rather than on each role.
                    data.addProperty("teamId", value.teamId().value());
                    JsonArray roles = new JsonArray();
                    value.roles().forEach(role -> {
                        JsonObject encoded = new JsonObject();
                        encoded.addProperty("roleId", role.roleId().value());
                        encoded.addProperty("displayName", role.displayName());
                        JsonArray loadout = new JsonArray();
                        // Loadout items are written as {slot, itemId} pairs in the loadout's
                        // iteration order, and decode keeps that order.
                        role.loadout().forEach(item -> {
                            JsonObject encodedItem = new JsonObject();
                            encodedItem.addProperty("slot", item.slot());
                            encodedItem.addProperty("itemId", item.itemId());
                            loadout.add(encodedItem);
                        });
                        encoded.add("loadout", loadout);
                        roles.add(encoded);
                    });
                    data.add("roles", roles);
                    return data;
                }

                @Override
                public RoleCatalogView decode(JsonObject data) {
                    java.util.List<RoleCatalogView.RoleView> roles = new java.util.ArrayList<>();
                    data.getAsJsonArray("roles").forEach(element -> {
                        JsonObject role = element.getAsJsonObject();
                        java.util.List<RoleCatalogView.LoadoutItemView> loadout = new java.util.ArrayList<>();
                        // A role with no loadout key, or a non-array one, decodes with an empty
                        // loadout. The roles array itself and each role's id and name stay
                        // required.
                        JsonArray loadoutArray = role.has("loadout") && role.get("loadout").isJsonArray()
                                ? role.getAsJsonArray("loadout")
                                : new JsonArray();
                        loadoutArray.forEach(loadoutElement -> {
                            JsonObject item = loadoutElement.getAsJsonObject();
                            loadout.add(new RoleCatalogView.LoadoutItemView(
                                    integer(item, "slot"),
                                    string(item, "itemId")
                            ));
                        });
                        roles.add(new RoleCatalogView.RoleView(
                                RoleId.of(string(role, "roleId")),
                                string(role, "displayName"),
                                loadout
                        ));
                    });
                    return new RoleCatalogView(
                            TeamId.of(string(data, "teamId")),
                            roles
                    );
                }
            }
    );

    public static final ViewDataType<BlueprintCatalogView> BLUEPRINT_CATALOG = new ViewDataType<>(
            TaovArcade.id("view/blueprint_catalog"),
            BlueprintCatalogView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(BlueprintCatalogView value) {
                    JsonObject data = new JsonObject();
                    data.addProperty("teamId", value.teamId().value());
                    JsonArray blueprints = new JsonArray();
                    value.blueprints().forEach(blueprint -> {
                        JsonObject encoded = new JsonObject();
                        // The entry id and the blueprint id are kept under two separate keys and
                        // rebuilt with their own id types on decode.
                        encoded.addProperty("blueprintEntryId", blueprint.blueprintEntryId().value());
                        encoded.addProperty("blueprintId", blueprint.blueprintId().value());
                        encoded.addProperty("displayName", blueprint.displayName());
                        encoded.add("tags", encodeTags(blueprint.tags()));
                        encoded.addProperty("actorTypeId", blueprint.actorTypeId());
                        // The limit is written as an int and read back with getAsInt.
                        encoded.addProperty("limit", blueprint.limit());
                        blueprints.add(encoded);
                    });
                    data.add("blueprints", blueprints);
                    return data;
                }

                @Override
                public BlueprintCatalogView decode(JsonObject data) {
                    java.util.List<BlueprintCatalogView.BlueprintOptionView> blueprints = new java.util.ArrayList<>();
                    // The blueprints array and every key of each entry, tags included, are
                    // required. Any missing one throws instead of being skipped.
                    data.getAsJsonArray("blueprints").forEach(element -> {
                        JsonObject blueprint = element.getAsJsonObject();
                        blueprints.add(new BlueprintCatalogView.BlueprintOptionView(
                                BlueprintEntryId.of(string(blueprint, "blueprintEntryId")),
                                BlueprintId.of(string(blueprint, "blueprintId")),
                                string(blueprint, "displayName"),
                                decodeTags(blueprint.getAsJsonArray("tags")),
                                string(blueprint, "actorTypeId"),
                                integer(blueprint, "limit")
                        ));
                    });
                    return new BlueprintCatalogView(
                            TeamId.of(string(data, "teamId")),
                            blueprints
                    );
                }
            }
    );

    public static final ViewDataType<DeployAreaBlueprintOptionsView> DEPLOY_AREA_BLUEPRINT_OPTIONS = new ViewDataType<>(
            TaovArcade.id("view/deploy_area_blueprint_options"),
            DeployAreaBlueprintOptionsView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(DeployAreaBlueprintOptionsView value) {
                    JsonObject data = new JsonObject();
                    JsonArray areas = new JsonArray();
                    // The area-to-blueprints map is flattened into an array of {areaId,
                    // blueprints} objects in the map's own iteration order. For example, an area a
                    // mapped to entries e1 and e2 becomes {"areaId":"a","blueprints":["e1","e2"]}.
                    value.blueprintsByArea().forEach((areaId, blueprints) -> {
                        JsonObject encoded = new JsonObject();
                        encoded.addProperty("areaId", areaId.value());
                        JsonArray blueprintIds = new JsonArray();
                        blueprints.forEach(blueprintId -> blueprintIds.add(blueprintId.value()));
                        encoded.add("blueprints", blueprintIds);
                        areas.add(encoded);
                    });
                    data.add("areas", areas);
                    return data;
                }

                @Override
                public DeployAreaBlueprintOptionsView decode(JsonObject data) {
                    // A LinkedHashMap keeps the areas in array order. If two array entries share
                    // an areaId, put keeps only the later entry's list for that id.
                    java.util.LinkedHashMap<ArenaAreaId, java.util.List<BlueprintEntryId>> blueprintsByArea =
                            new java.util.LinkedHashMap<>();
                    // This codec is lenient. A missing or non-array areas key gives an empty map,
                    // and a missing or non-array blueprints key gives an empty list for that area.
                    // areaId is still required.
                    JsonArray areas = data.has("areas") && data.get("areas").isJsonArray()
                            ? data.getAsJsonArray("areas")
                            : new JsonArray();
                    areas.forEach(element -> {
                        JsonObject area = element.getAsJsonObject();
                        java.util.List<BlueprintEntryId> blueprintIds = new java.util.ArrayList<>();
                        JsonArray blueprints = area.has("blueprints") && area.get("blueprints").isJsonArray()
                                ? area.getAsJsonArray("blueprints")
                                : new JsonArray();
                        // Each blueprint element is read with getAsString. The array must
                        // therefore hold string values, and a JSON null element throws.
                        blueprints.forEach(blueprint -> blueprintIds.add(BlueprintEntryId.of(blueprint.getAsString())));
                        blueprintsByArea.put(ArenaAreaId.of(string(area, "areaId")), blueprintIds);
                    });
                    return new DeployAreaBlueprintOptionsView(blueprintsByArea);
                }
            }
    );

    public static final ViewDataType<LocalMountView> LOCAL_MOUNT = new ViewDataType<>(
            TaovArcade.id("view/local_mount"),
            LocalMountView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(LocalMountView value) {
                    JsonObject data = new JsonObject();
                    JsonArray mounts = new JsonArray();
                    value.mounts().forEach(mount -> {
                        JsonObject encoded = new JsonObject();
                        encoded.addProperty("actorId", mount.actorId().value());
                        // The body UUID goes out as a string, while actorId and mountId use their
                        // value(). All three come back through their own parsers on decode.
                        encoded.addProperty("bodyId", mount.bodyId().toString());
                        encoded.addProperty("mountId", mount.mountId().value());
                        encoded.add("tags", encodeTags(mount.tags()));
                        // observedTick is written as a long number and read back with getAsLong,
                        // which keeps the full long range.
                        encoded.addProperty("observedTick", mount.observedTick());
                        mounts.add(encoded);
                    });
                    data.add("mounts", mounts);
                    return data;
                }

                @Override
                public LocalMountView decode(JsonObject data) {
                    java.util.List<LocalMountView.MountView> mounts = new java.util.ArrayList<>();
                    // The mounts array and each mount's tags are required. There is no has check
                    // as in the lenient codecs.
                    data.getAsJsonArray("mounts").forEach(element -> {
                        JsonObject mount = element.getAsJsonObject();
                        mounts.add(new LocalMountView.MountView(
                                ActorId.of(string(mount, "actorId")),
                                UUID.fromString(string(mount, "bodyId")),
                                MountId.of(string(mount, "mountId")),
                                decodeTags(mount.getAsJsonArray("tags")),
                                longValue(mount, "observedTick")
                        ));
                    });
                    return new LocalMountView(mounts);
                }
            }
    );

    public static final ViewDataType<ActorHudMarkersView> ACTOR_HUD_MARKERS = new ViewDataType<>(
            TaovArcade.id("view/actor_hud_markers"),
            ActorHudMarkersView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(ActorHudMarkersView value) {
                    JsonObject data = new JsonObject();
                    JsonArray markers = new JsonArray();
                    value.markers().forEach(marker -> {
                        JsonObject encoded = new JsonObject();
                        encoded.addProperty("actorId", marker.actorId().value());
                        // The marker kind travels as its ActorHudMarkerKind constant name. Renamed
                        // constants fail valueOf on decode.
                        encoded.addProperty("kind", marker.kind().name());
                        JsonArray bodies = new JsonArray();
                        marker.bodyIds().forEach(bodyId -> bodies.add(bodyId.toString()));
                        encoded.add("bodyIds", bodies);
                        // maxDistance is left out entirely when empty rather than written as null.
                        // Decode tests only has, so when the key is present it must hold a number.
                        marker.maxDistance().ifPresent(maxDistance -> encoded.addProperty("maxDistance", maxDistance));
                        markers.add(encoded);
                    });
                    data.add("markers", markers);
                    return data;
                }

                @Override
                public ActorHudMarkersView decode(JsonObject data) {
                    java.util.List<ActorHudMarkersView.MarkerView> markers = new java.util.ArrayList<>();
                    data.getAsJsonArray("markers").forEach(element -> {
                        JsonObject marker = element.getAsJsonObject();
                        java.util.List<UUID> bodyIds = new java.util.ArrayList<>();
                        // bodyIds is a required array of UUID strings, decoded in array order. A
                        // malformed entry makes UUID.fromString throw.
                        marker.getAsJsonArray("bodyIds").forEach(body -> bodyIds.add(UUID.fromString(body.getAsString())));
                        markers.add(new ActorHudMarkersView.MarkerView(
                                ActorId.of(string(marker, "actorId")),
                                ActorHudMarkerKind.valueOf(string(marker, "kind")),
                                bodyIds,
                                marker.has("maxDistance")
                                        ? java.util.Optional.of(marker.get("maxDistance").getAsDouble())
                                        : java.util.Optional.empty()
                        ));
                    });
                    return new ActorHudMarkersView(markers);
                }
            }
    );

    public static final ViewDataType<ActorDirectoryView> ACTOR_DIRECTORY = new ViewDataType<>(
            TaovArcade.id("view/actor_directory"),
            ActorDirectoryView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(ActorDirectoryView value) {
                    JsonObject data = new JsonObject();
                    JsonArray actors = new JsonArray();
                    value.actors().forEach(actor -> {
                        JsonObject encodedActor = new JsonObject();
                        encodedActor.addProperty("actorId", actor.actorId().value());
                        // The anchor body id is required and written as a UUID string, separate
                        // from the ids inside the bodies array.
                        encodedActor.addProperty("anchorBodyId", actor.anchorBodyId().toString());
                        // An empty blueprint id becomes an explicit null, which optionalString
                        // reads back as empty.
                        optional(encodedActor, "blueprintId", actor.blueprintId().map(BlueprintId::value));
                        encodedActor.addProperty("observedTick", actor.observedTick());
                        JsonArray bodies = new JsonArray();
                        // Each body is nested in full through encodeBody, with decodeBody as its
                        // mirror on the decode side.
                        actor.bodies().forEach(body -> bodies.add(encodeBody(body)));
                        encodedActor.add("bodies", bodies);
                        actors.add(encodedActor);
                    });
                    data.add("actors", actors);
                    return data;
                }

                @Override
                public ActorDirectoryView decode(JsonObject data) {
                    java.util.List<ActorDirectoryView.ActorView> actors = new java.util.ArrayList<>();
                    data.getAsJsonArray("actors").forEach(element -> {
                        JsonObject actor = element.getAsJsonObject();
                        java.util.List<ActorDirectoryView.BodyView> bodies = new java.util.ArrayList<>();
                        // bodies is required for every actor. Each element must be an object,
                        // because getAsJsonObject throws on anything else.
                        actor.getAsJsonArray("bodies").forEach(body -> bodies.add(decodeBody(body.getAsJsonObject())));
                        actors.add(new ActorDirectoryView.ActorView(
                                ActorId.of(string(actor, "actorId")),
                                UUID.fromString(string(actor, "anchorBodyId")),
                                optionalString(actor, "blueprintId").map(BlueprintId::of),
                                bodies,
                                longValue(actor, "observedTick")
                        ));
                    });
                    return new ActorDirectoryView(actors);
                }
            }
    );

    private CommonViewTypes() {
    }

    /**
     * Registers each of the twelve constants once, in declaration order. A new constant has to be
     * added here too, since nothing else in this class passes it to a registry.
     */
    public static void registerAll(ViewDataTypeRegistry registry) {
        registry.register(MATCH_SUMMARY);
        registry.register(LOCAL_PLAYER);
        registry.register(SCOREBOARD);
        registry.register(MATCH_ARENA);
        registry.register(TEAM_DIRECTORY);
        registry.register(TEAM_POPULATION);
        registry.register(ROLE_CATALOG);
        registry.register(BLUEPRINT_CATALOG);
        registry.register(DEPLOY_AREA_BLUEPRINT_OPTIONS);
        registry.register(LOCAL_MOUNT);
        registry.register(ACTOR_HUD_MARKERS);
        registry.register(ACTOR_DIRECTORY);
    }

    /**
     * Writes the body id, lifecycle name and tick. The last known pose becomes JSON null when
     * empty, and each mount slot writes tags plus a nullable occupant UUID and a nullable local
     * position.
     */
    private static JsonObject encodeBody(ActorDirectoryView.BodyView body) {
        JsonObject encoded = new JsonObject();
        encoded.addProperty("bodyId", body.bodyId().toString());
        encoded.addProperty("lifecycle", body.lifecycle().name());
        encoded.addProperty("observedTick", body.observedTick());
        encoded.add("lastKnownPose", body.lastKnownPose().map(CommonViewTypes::encodePose).orElse(null));
        JsonArray mounts = new JsonArray();
        body.mounts().forEach(mount -> {
            JsonObject encodedMount = new JsonObject();
            encodedMount.addProperty("mountId", mount.mountId().value());
            encodedMount.add("tags", encodeTags(mount.tags()));
            // The occupant UUID is turned into a string first so it can go through optional, which
            // writes JSON null when the slot is empty.
            optional(encodedMount, "occupantPlayerId", mount.occupantPlayerId().map(UUID::toString));
            encodedMount.add(
                    "localPosition",
                    mount.localPosition().map(CommonViewTypes::encodeMountLocalPosition).orElse(null)
            );
            mounts.add(encodedMount);
        });
        encoded.add("mounts", mounts);
        return encoded;
    }

    /**
     * Mount slots are decoded before the body fields. The mounts array, each slot's mountId and
     * tags, and the body's id, lifecycle and tick are all required.
     */
    private static ActorDirectoryView.BodyView decodeBody(JsonObject body) {
        java.util.List<ActorDirectoryView.MountSlotView> mounts = new java.util.ArrayList<>();
        body.getAsJsonArray("mounts").forEach(element -> {
            JsonObject mount = element.getAsJsonObject();
            mounts.add(new ActorDirectoryView.MountSlotView(
                    MountId.of(string(mount, "mountId")),
                    decodeTags(mount.getAsJsonArray("tags")),
                    optionalString(mount, "occupantPlayerId").map(UUID::fromString),
                    optionalMountLocalPosition(mount, "localPosition")
            ));
        });
        // Uses the same null-or-missing test as optionalPose, done inline, so a body without a
        // known pose decodes to Optional.empty().
        JsonElement pose = body.get("lastKnownPose");
        return new ActorDirectoryView.BodyView(
                UUID.fromString(string(body, "bodyId")),
                BodyLifecycle.valueOf(string(body, "lifecycle")),
                pose != null && !pose.isJsonNull() ? java.util.Optional.of(decodePose(pose.getAsJsonObject())) : java.util.Optional.empty(),
                longValue(body, "observedTick"),
                mounts
        );
    }

    /**
     * Writes the level id and the three coordinates. This one shape serves deploy poses, teleport
     * targets, area centres and last known body poses.
     */
    private static JsonObject encodePose(WorldPose pose) {
        JsonObject encoded = new JsonObject();
        encoded.addProperty("levelId", pose.levelId());
        encoded.addProperty("x", pose.x());
        encoded.addProperty("y", pose.y());
        encoded.addProperty("z", pose.z());
        return encoded;
    }

    /**
     * Holds only x, y and z with no level id, unlike encodePose. decodeMountLocalPosition reads
     * these same three keys.
     */
    private static JsonObject encodeMountLocalPosition(MountLocalPosition position) {
        JsonObject encoded = new JsonObject();
        encoded.addProperty("x", position.x());
        encoded.addProperty("y", position.y());
        encoded.addProperty("z", position.z());
        return encoded;
    }

    /**
     * The area type is a free string and the centre pose is always written. The box becomes JSON
     * null when absent, so the key stays present.
     */
    private static JsonObject encodeArea(MatchArenaView.AreaView area) {
        JsonObject encoded = new JsonObject();
        encoded.addProperty("type", area.type());
        encoded.add("center", encodePose(area.center()));
        encoded.add("box", area.box().map(CommonViewTypes::encodeBox).orElse(null));
        return encoded;
    }

    /**
     * The six bounds are copied as they are. Nothing here checks that a min value is below its
     * max.
     */
    private static JsonObject encodeBox(MatchArenaView.BoxBoundsView box) {
        JsonObject encoded = new JsonObject();
        encoded.addProperty("minX", box.minX());
        encoded.addProperty("minY", box.minY());
        encoded.addProperty("minZ", box.minZ());
        encoded.addProperty("maxX", box.maxX());
        encoded.addProperty("maxY", box.maxY());
        encoded.addProperty("maxZ", box.maxZ());
        return encoded;
    }

    /**
     * All three parts of a dynamic area are required, and the model box reuses the same six-key
     * layout as area boxes.
     */
    private static JsonObject encodeDynamicArea(MatchArenaView.DynamicAreaView dynamicArea) {
        JsonObject encoded = new JsonObject();
        encoded.addProperty("bodyId", dynamicArea.bodyId().toString());
        encoded.addProperty("levelId", dynamicArea.levelId());
        encoded.add("modelBox", encodeBox(dynamicArea.modelBox()));
        return encoded;
    }

    /**
     * type and center are required. box may be missing or null and then decodes as
     * Optional.empty().
     */
    private static MatchArenaView.AreaView decodeArea(JsonObject area) {
        JsonElement box = area.get("box");
        return new MatchArenaView.AreaView(
                string(area, "type"),
                decodePose(area.getAsJsonObject("center")),
                box != null && !box.isJsonNull()
                        ? java.util.Optional.of(decodeBox(box.getAsJsonObject()))
                        : java.util.Optional.empty()
        );
    }

    /**
     * All six bound keys are required. A missing one makes get return null and getAsDouble throw
     * NullPointerException.
     */
    private static MatchArenaView.BoxBoundsView decodeBox(JsonObject box) {
        return new MatchArenaView.BoxBoundsView(
                box.get("minX").getAsDouble(),
                box.get("minY").getAsDouble(),
                box.get("minZ").getAsDouble(),
                box.get("maxX").getAsDouble(),
                box.get("maxY").getAsDouble(),
                box.get("maxZ").getAsDouble()
        );
    }

    /**
     * Mirrors encodeDynamicArea and requires bodyId, levelId and modelBox. Callers reach it only
     * through optionalDynamicArea.
     */
    private static MatchArenaView.DynamicAreaView decodeDynamicArea(JsonObject dynamicArea) {
        return new MatchArenaView.DynamicAreaView(
                UUID.fromString(string(dynamicArea, "bodyId")),
                string(dynamicArea, "levelId"),
                decodeBox(dynamicArea.getAsJsonObject("modelBox"))
        );
    }

    /**
     * Treats both an absent key and an explicit JSON null as empty. Any other value must be an
     * object holding the pose keys, or getAsJsonObject throws.
     */
    private static java.util.Optional<WorldPose> optionalPose(JsonObject data, String name) {
        JsonElement value = data.get(name);
        return value != null && !value.isJsonNull()
                ? java.util.Optional.of(decodePose(value.getAsJsonObject()))
                : java.util.Optional.empty();
    }

    /**
     * Same missing-or-null rule as optionalPose, applied to dynamic areas.
     */
    private static java.util.Optional<MatchArenaView.DynamicAreaView> optionalDynamicArea(JsonObject data, String name) {
        JsonElement value = data.get(name);
        return value != null && !value.isJsonNull()
                ? java.util.Optional.of(decodeDynamicArea(value.getAsJsonObject()))
                : java.util.Optional.empty();
    }

    /**
     * Same missing-or-null rule again, for a mount slot's local position.
     */
    private static java.util.Optional<MountLocalPosition> optionalMountLocalPosition(JsonObject data, String name) {
        JsonElement value = data.get(name);
        return value != null && !value.isJsonNull()
                ? java.util.Optional.of(decodeMountLocalPosition(value.getAsJsonObject()))
                : java.util.Optional.empty();
    }

    /**
     * levelId and the three coordinates are all required. Coordinates are read with getAsDouble,
     * so integer JSON numbers such as 4 become 4.0.
     */
    private static WorldPose decodePose(JsonObject pose) {
        return new WorldPose(
                string(pose, "levelId"),
                pose.get("x").getAsDouble(),
                pose.get("y").getAsDouble(),
                pose.get("z").getAsDouble()
        );
    }

    private static MountLocalPosition decodeMountLocalPosition(JsonObject position) {
        return new MountLocalPosition(
                position.get("x").getAsDouble(),
                position.get("y").getAsDouble(),
                position.get("z").getAsDouble()
        );
    }

    /**
     * Writes each tag's value in the set's iteration order. That order depends on the set
     * implementation the view supplies.
     */
    private static JsonArray encodeTags(Set<ArcadeTag> tags) {
        JsonArray encoded = new JsonArray();
        tags.forEach(tag -> encoded.add(tag.value()));
        return encoded;
    }

    /**
     * Collects tags into a LinkedHashSet, so a repeated value such as ["a","a"] becomes one tag.
     * The result is returned through Set.copyOf, which makes it unmodifiable. A null array throws
     * NullPointerException at forEach.
     */
    private static Set<ArcadeTag> decodeTags(JsonArray tags) {
        LinkedHashSet<ArcadeTag> decoded = new LinkedHashSet<>();
        tags.forEach(tag -> decoded.add(ArcadeTag.of(tag.getAsString())));
        return Set.copyOf(decoded);
    }

    /**
     * Required-string reader. A missing key throws NullPointerException, and a JSON null throws
     * UnsupportedOperationException. A number is returned as its text, e.g. 5 gives "5".
     */
    private static String string(JsonObject data, String name) {
        return data.get(name).getAsString();
    }

    /**
     * Required-int reader. A missing key or a JSON null throws. getAsInt also parses a numeric
     * string such as "7".
     */
    private static int integer(JsonObject data, String name) {
        return data.get(name).getAsInt();
    }

    /**
     * Required-double reader with the same missing-key and null behaviour as the other required
     * readers.
     */
    private static double doubleValue(JsonObject data, String name) {
        return data.get(name).getAsDouble();
    }

    /**
     * Required-long reader, used for observed ticks so values beyond the int range survive.
     */
    private static long longValue(JsonObject data, String name) {
        return data.get(name).getAsLong();
    }

    /**
     * Required-boolean reader. A missing key throws NullPointerException.
     */
    private static boolean bool(JsonObject data, String name) {
        return data.get(name).getAsBoolean();
    }

    /**
     * Gives empty for both an absent key and an explicit null. Any other value is converted with
     * getAsString, so a nested object or array there throws.
     */
    private static java.util.Optional<String> optionalString(JsonObject data, String name) {
        return data.has(name) && !data.get(name).isJsonNull()
                ? java.util.Optional.of(data.get(name).getAsString())
                : java.util.Optional.empty();
    }

    /**
     * Always writes the key: the text when present, otherwise JSON null through JsonObject.add.
     * Decoders using optionalString therefore see the same result whether the key is null or was
     * left out.
     */
    private static void optional(JsonObject data, String name, java.util.Optional<String> value) {
        value.ifPresentOrElse(text -> data.addProperty(name, text), () -> data.add(name, null));
    }
}
