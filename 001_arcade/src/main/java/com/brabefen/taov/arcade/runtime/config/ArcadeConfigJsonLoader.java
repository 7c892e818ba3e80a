/*
 * Reads the arcade JSON configuration under a save root into an ArcadeConfigLoadResult. The server
 * file supplies the lobby pose, and each config directory is walked recursively so that each
 * readable .json file becomes one map entry keyed by its relative path. Arena spaces load before
 * arenas because each arena resolves its spaceId against the spaces already loaded. Parse and
 * validation failures are collected as strings in one shared error list and the bad file is left
 * out, so loading continues; an IOException from walking a directory or opening a file in it
 * escapes load. The small static helpers read fields with fallbacks, or throw
 * IllegalArgumentException where a value is mandatory.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntimeConfig;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.ArenaConfigId;
import com.brabefen.taov.arcade.runtime.identity.ArenaSpaceId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.MatchConfigId;
import com.brabefen.taov.arcade.runtime.identity.MatchModeConfigId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamConfigId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

public final class ArcadeConfigJsonLoader {

    private ArcadeConfigJsonLoader() {}

    /**
     * Loads the runtime config, then spaces, arenas, teams, matches and modes in that order. Every
     * step appends to the same errors list, which is handed to the result together with whatever
     * did load.
     */
    public static ArcadeConfigLoadResult load(Path saveRoot) throws IOException {
        ArcadeConfigPaths paths = new ArcadeConfigPaths(saveRoot);
        List<String> errors = new ArrayList<>();

        ArcadeRuntimeConfig runtimeConfig = readRuntimeConfig(paths.serverConfig(), errors);
        Map<ArenaSpaceId, ArenaSpaceConfig> arenaSpaces = loadDirectory(
                paths.arenaSpaces(),
                errors,
                ArenaSpaceId::of,
                ArcadeConfigJsonLoader::readArenaSpace
        );
        // Must run after the arena-space load: an arena whose space file was absent or failed to
        // parse is recorded as an error instead of becoming an entry.
        Map<ArenaConfigId, ArenaConfig> arenas = loadArenas(paths.arenaConfigs(), errors, arenaSpaces);
        Map<TeamConfigId, TeamConfig> teams = loadDirectory(
                paths.teamConfigs(),
                errors,
                TeamConfigId::of,
                ArcadeConfigJsonLoader::readTeam
        );
        Map<MatchConfigId, MatchConfig> matches = loadDirectory(
                paths.matchConfigs(),
                errors,
                MatchConfigId::of,
                ArcadeConfigJsonLoader::readMatch
        );
        Map<MatchModeConfigId, MatchModeConfig> matchModes = loadDirectory(
                paths.matchModeConfigs(),
                errors,
                MatchModeConfigId::of,
                ArcadeConfigJsonLoader::readMatchMode
        );

        return new ArcadeConfigLoadResult(
                runtimeConfig,
                new ArcadeConfigSet(arenaSpaces, arenas, teams, matches, matchModes),
                errors
        );
    }

    /**
     * A missing server file is not an error and yields the default lobby pose of
     * minecraft:overworld at 0, 80, 0. A non-object root, or any read or parse failure, records an
     * error and yields the same default.
     */
    private static ArcadeRuntimeConfig readRuntimeConfig(Path file, List<String> errors) {
        if (!Files.isRegularFile(file)) {
            return new ArcadeRuntimeConfig(new WorldPose("minecraft:overworld", 0.0D, 80.0D, 0.0D));
        }

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                errors.add(file + ": root must be a JSON object");
                return new ArcadeRuntimeConfig(new WorldPose("minecraft:overworld", 0.0D, 80.0D, 0.0D));
            }
            // lobbyPose must be an object; otherwise required throws, and the catch below records
            // the message and falls back to the default pose.
            return new ArcadeRuntimeConfig(readWorldPose(required(parsed.getAsJsonObject(), "lobbyPose")));
        } catch (RuntimeException | IOException exception) {
            errors.add(file + ": " + exception.getMessage());
            return new ArcadeRuntimeConfig(new WorldPose("minecraft:overworld", 0.0D, 80.0D, 0.0D));
        }
    }

    /**
     * Walks directory recursively, parses each .json file in sorted path order and stores the
     * reader's result under the id derived from the file's path. A missing directory gives an
     * empty map and no error.
     */
    private static <I, T> Map<I, T> loadDirectory(
            Path directory,
            List<String> errors,
            Function<String, I> idFactory,
            BiFunction<I, JsonObject, T> reader
    ) throws IOException {
        LinkedHashMap<I, T> result = new LinkedHashMap<>();
        if (!Files.isDirectory(directory)) {
            return result;
        }

        List<Path> files = new ArrayList<>();
        // Files.walk holds directory handles open, so the try-with-resources closes the stream
        // after collecting the paths and before any parsing starts.
        try (Stream<Path> stream = Files.walk(directory)) {
            stream.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json"))
                    .forEach(files::add);
        }
        // Sorting makes the load order, and therefore the LinkedHashMap iteration order and the
        // order of errors, independent of the order in which Files.walk yields files.
        files.sort(Path::compareTo);

        for (Path file : files) {
            I id = idFromPath(directory, file, idFactory);
            try (Reader fileReader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(fileReader);
                if (!parsed.isJsonObject()) {
                    errors.add(file + ": root must be a JSON object");
                    continue;
                }
                JsonObject root = parsed.getAsJsonObject();
                result.put(id, reader.apply(id, root));
            } catch (RuntimeException exception) {
                errors.add(file + ": " + exception.getMessage());
            }
        }

        return result;
    }

    // The id is the file path relative to the directory, with '/' separators and without the .json suffix.
    private static <I> I idFromPath(Path root, Path file, Function<String, I> idFactory) {
        // Example: directory arena_configs and file arena_configs/pvp/castle.json give
        // pvp\castle.json with Windows separators, which becomes pvp/castle.json and then the id
        // pvp/castle.
        String relative = root.relativize(file).toString().replace('\\', '/');
        if (relative.endsWith(".json")) {
            relative = relative.substring(0, relative.length() - ".json".length());
        }
        return idFactory.apply(relative);
    }

    /**
     * Repeats loadDirectory's walk, sort and per-file error handling, and passes the loaded
     * arenaSpaces map to readArena as an extra argument.
     */
    private static Map<ArenaConfigId, ArenaConfig> loadArenas(
            Path directory,
            List<String> errors,
            Map<ArenaSpaceId, ArenaSpaceConfig> arenaSpaces
    ) throws IOException {
        LinkedHashMap<ArenaConfigId, ArenaConfig> result = new LinkedHashMap<>();
        if (!Files.isDirectory(directory)) {
            return result;
        }

        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(directory)) {
            stream.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json"))
                    .forEach(files::add);
        }
        files.sort(Path::compareTo);

        for (Path file : files) {
            ArenaConfigId id = idFromPath(directory, file, ArenaConfigId::of);
            try (Reader fileReader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(fileReader);
                if (!parsed.isJsonObject()) {
                    errors.add(file + ": root must be a JSON object");
                    continue;
                }
                result.put(id, readArena(id, parsed.getAsJsonObject(), arenaSpaces));
            } catch (RuntimeException exception) {
                errors.add(file + ": " + exception.getMessage());
            }
        }

        return result;
    }

    /**
     * levelId takes precedence over level, and when both are missing the level is
     * minecraft:overworld. mainArea is mandatory and is read as box geometry.
     */
    private static ArenaSpaceConfig readArenaSpace(ArenaSpaceId id, JsonObject root) {
        return new ArenaSpaceConfig(
                id,
                string(root, "levelId", string(root, "level", "minecraft:overworld")),
                readArea(required(root, "mainArea"))
        );
    }

    /**
     * A blank or absent spaceId, or one that is not among the loaded spaces, throws, and the
     * message is recorded as this file's error. The arena stores the resolved ArenaSpaceConfig
     * itself, not just its id.
     */
    private static ArenaConfig readArena(ArenaConfigId id, JsonObject root, Map<ArenaSpaceId, ArenaSpaceConfig> arenaSpaces) {
        String spaceValue = string(root, "spaceId", "");
        if (spaceValue.isBlank()) {
            throw new IllegalArgumentException("arena " + id.value() + " must declare spaceId");
        }
        ArenaSpaceId spaceId = ArenaSpaceId.of(spaceValue);
        ArenaSpaceConfig space = arenaSpaces.get(spaceId);
        if (space == null) {
            throw new IllegalArgumentException("arena " + id.value() + " references missing arena space " + spaceId.value());
        }
        return new ArenaConfig(
                id,
                string(root, "displayName", id.value()),
                space,
                tags(array(root, "tags")),
                readAreaConfigs(array(root, "areas"))
        );
    }

    /**
     * Each entry must be an object containing an area object. The id comes from id, then areaId,
     * then an empty string, and missing tags give an empty set. A single bad entry throws, which
     * drops the whole arena file.
     */
    private static List<ArenaAreaConfig> readAreaConfigs(JsonArray array) {
        ArrayList<ArenaAreaConfig> areas = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject area = element(element, "area entry");
            areas.add(new ArenaAreaConfig(
                    ArenaAreaId.of(string(area, "id", string(area, "areaId", ""))),
                    tags(array(area, "tags")),
                    readArea(required(area, "area"))
            ));
        }
        return areas;
    }

    /**
     * Missing roles or blueprints, or values that are not arrays, give empty lists; displayName
     * defaults to the id string.
     */
    private static TeamConfig readTeam(TeamConfigId id, JsonObject root) {
        return new TeamConfig(
                id,
                string(root, "displayName", id.value()),
                tags(array(root, "tags")),
                readRoles(array(root, "roles")),
                readBlueprints(array(root, "blueprints"))
        );
    }

    /**
     * The role id is read from id, else roleId, else the empty string. displayName defaults to the
     * empty string, not to the id.
     */
    private static List<RoleConfig> readRoles(JsonArray array) {
        ArrayList<RoleConfig> roles = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject role = element(element, "role entry");
            roles.add(new RoleConfig(
                    RoleId.of(string(role, "id", string(role, "roleId", ""))),
                    string(role, "displayName", ""),
                    tags(array(role, "tags")),
                    readLoadout(array(role, "loadout"))
            ));
        }
        return roles;
    }

    /**
     * slot defaults to 0, and an absent or non-object itemStack becomes an empty JsonObject, so no
     * slot is dropped for lacking an item.
     */
    private static List<LoadoutSlotConfig> readLoadout(JsonArray array) {
        ArrayList<LoadoutSlotConfig> loadout = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject slot = element(element, "loadout slot");
            JsonElement itemStack = slot.get("itemStack");
            loadout.add(new LoadoutSlotConfig(
                    intValue(slot, "slot", 0),
                    itemStack != null && itemStack.isJsonObject() ? itemStack.getAsJsonObject() : new JsonObject()
            ));
        }
        return loadout;
    }

    private static List<BlueprintConfig> readBlueprints(JsonArray array) {
        ArrayList<BlueprintConfig> blueprints = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject blueprint = element(element, "blueprint entry");
            // The blueprint reference is read first because it also serves as the entry id's last
            // fallback: an entry with blueprint set to tank and neither id nor blueprintEntryId
            // gets entry id tank and blueprint id tank.
            String blueprintId = string(blueprint, "blueprint", string(blueprint, "blueprintId", ""));
            blueprints.add(new BlueprintConfig(
                    BlueprintEntryId.of(string(blueprint, "id", string(blueprint, "blueprintEntryId", blueprintId))),
                    string(blueprint, "displayName", ""),
                    tags(array(blueprint, "tags")),
                    tagParams(object(blueprint, "tagParams")),
                    string(blueprint, "actorType", string(blueprint, "actorTypeId", "")),
                    BlueprintId.of(blueprintId),
                    intValue(blueprint, "limit", 0)
            ));
        }
        return blueprints;
    }

    /**
     * The mode and the arena are stored as ids only, read from matchMode or matchModeConfigId and
     * from arena or arenaConfigId. Unlike an arena's space, nothing here checks them against the
     * loaded maps, and the same holds for the team configs named in teams.
     */
    private static MatchConfig readMatch(MatchConfigId id, JsonObject root) {
        return new MatchConfig(
                id,
                string(root, "displayName", id.value()),
                MatchModeConfigId.of(string(root, "matchMode", string(root, "matchModeConfigId", ""))),
                ArenaConfigId.of(string(root, "arena", string(root, "arenaConfigId", ""))),
                readTeamBindings(array(root, "teams"))
        );
    }

    /**
     * Each binding maps a team id (id, else teamId) to a team config id (teamConfig, else
     * teamConfigId); both default to the empty string.
     */
    private static List<TeamBinding> readTeamBindings(JsonArray array) {
        ArrayList<TeamBinding> teams = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject team = element(element, "team binding");
            teams.add(new TeamBinding(
                    TeamId.of(string(team, "id", string(team, "teamId", ""))),
                    TeamConfigId.of(string(team, "teamConfig", string(team, "teamConfigId", "")))
            ));
        }
        return teams;
    }

    /**
     * The mode type comes from matchModeType, else matchModeTypeId. config is a deep copy of the
     * config object, or an empty object when it is absent or not an object.
     */
    private static MatchModeConfig readMatchMode(MatchModeConfigId id, JsonObject root) {
        return new MatchModeConfig(
                id,
                MatchModeId.of(string(root, "matchModeType", string(root, "matchModeTypeId", ""))),
                object(root, "config")
        );
    }

    /**
     * Only box areas are supported, and a missing type counts as box. min and max must each be
     * arrays of exactly three numbers; an absent min throws because array substitutes an empty
     * array. Example: min [0, 60, 0] and max [10, 70, 10] give a box from 0,60,0 to 10,70,10.
     */
    private static AreaGeometry readArea(JsonObject root) {
        String type = string(root, "type", "box");
        if (!"box".equals(type)) {
            throw new IllegalArgumentException("unsupported arena area type: " + type);
        }
        double[] min = vector3(array(root, "min"), "min");
        double[] max = vector3(array(root, "max"), "max");
        return new BoxAreaGeometry(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    /**
     * Every field is optional. The defaults are minecraft:overworld at x 0, y 80, z 0, the same
     * pose readRuntimeConfig falls back to.
     */
    private static WorldPose readWorldPose(JsonObject root) {
        return new WorldPose(
                string(root, "levelId", string(root, "level", "minecraft:overworld")),
                doubleValue(root, "x", 0.0D),
                doubleValue(root, "y", 80.0D),
                doubleValue(root, "z", 0.0D)
        );
    }

    /**
     * Strings first pass through a TreeSet, so ["a", "a"] collapses to one tag. A second TreeSet
     * compares ArcadeTag.value(), which also merges tags whose values match after ArcadeTag.of.
     * The result is an unmodifiable copy. An element Gson cannot read as a string throws, which
     * fails the file.
     */
    private static Set<ArcadeTag> tags(JsonArray array) {
        TreeSet<String> values = new TreeSet<>();
        for (JsonElement element : array) {
            values.add(element.getAsString());
        }
        TreeSet<ArcadeTag> tags = new TreeSet<>((left, right) -> left.value().compareTo(right.value()));
        values.forEach(value -> tags.add(ArcadeTag.of(value)));
        return Set.copyOf(tags);
    }

    /**
     * A null or empty object yields an empty immutable map. A JSON null value maps its tag to an
     * empty object, any other non-object value throws, and objects are deep-copied. Example:
     * armored set to null and fast set to an object with speed 2 give armored mapped to an empty
     * object and fast mapped to that object's copy.
     */
    private static Map<ArcadeTag, JsonObject> tagParams(JsonObject root) {
        if (root == null || root.size() == 0) {
            return Map.of();
        }
        LinkedHashMap<ArcadeTag, JsonObject> params = new LinkedHashMap<>();
        root.entrySet().forEach(entry -> {
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) {
                params.put(ArcadeTag.of(entry.getKey()), new JsonObject());
                return;
            }
            if (!value.isJsonObject()) {
                throw new IllegalArgumentException("tagParams." + entry.getKey() + " must be an object");
            }
            params.put(ArcadeTag.of(entry.getKey()), value.getAsJsonObject().deepCopy());
        });
        return Map.copyOf(params);
    }

    /**
     * Throws when the key is absent or its value is not an object. The returned object is root's
     * own child, not a copy.
     */
    private static JsonObject required(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonObject()) {
            throw new IllegalArgumentException("missing object field: " + key);
        }
        return root.getAsJsonObject(key);
    }

    /**
     * Lenient counterpart of required: an absent or non-object value gives a fresh empty object,
     * and otherwise a deep copy is returned.
     */
    private static JsonObject object(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonObject()) {
            return new JsonObject();
        }
        return root.getAsJsonObject(key).deepCopy();
    }

    /**
     * Used for array entries. label names the entry kind in the error, for example "role entry
     * must be an object".
     */
    private static JsonObject element(JsonElement element, String label) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException(label + " must be an object");
        }
        return element.getAsJsonObject();
    }

    /**
     * A missing key or a non-array value, such as tags set to the string x, is treated as an empty
     * array rather than as an error.
     */
    private static JsonArray array(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonArray()) {
            return new JsonArray();
        }
        return root.getAsJsonArray(key);
    }

    /**
     * An absent key or a JSON null returns the fallback, which is what makes the nested
     * alternate-key chains above work. A present value is converted by Gson, which throws if it
     * cannot be converted.
     */
    private static String string(JsonObject root, String key, String fallback) {
        if (!root.has(key) || root.get(key).isJsonNull()) {
            return fallback;
        }
        return root.get(key).getAsString();
    }

    /**
     * Follows the same absent-or-null fallback rule; getAsInt throws on a value Gson cannot
     * convert to an int.
     */
    private static int intValue(JsonObject root, String key, int fallback) {
        if (!root.has(key) || root.get(key).isJsonNull()) {
            return fallback;
        }
        return root.get(key).getAsInt();
    }

    /**
     * Follows the same absent-or-null fallback rule, converting with getAsDouble.
     */
    private static double doubleValue(JsonObject root, String key, double fallback) {
        if (!root.has(key) || root.get(key).isJsonNull()) {
            return fallback;
        }
        return root.get(key).getAsDouble();
    }

    /**
     * Requires exactly three elements, each readable as a double. For example, [1, 2] passed as
     * min throws "min must have exactly 3 numbers".
     */
    private static double[] vector3(JsonArray array, String label) {
        if (array.size() != 3) {
            throw new IllegalArgumentException(label + " must have exactly 3 numbers");
        }
        return new double[] {
                array.get(0).getAsDouble(),
                array.get(1).getAsDouble(),
                array.get(2).getAsDouble()
        };
    }
}
