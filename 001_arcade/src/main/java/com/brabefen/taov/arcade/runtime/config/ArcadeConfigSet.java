/*
 * Holds the loaded arcade configuration as five immutable lookup tables, keyed by arena, arena
 * space, team, match and match-mode ids. Both constructors end in the five-map one, which copies
 * each map with Map.copyOf, so later changes to the caller's maps are not seen and null keys or
 * values are rejected. Readers either take a whole table through the accessors or fetch one entry
 * through the require methods, which throw on an unknown id instead of returning null.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.identity.ArenaConfigId;
import com.brabefen.taov.arcade.runtime.identity.ArenaSpaceId;
import com.brabefen.taov.arcade.runtime.identity.MatchConfigId;
import com.brabefen.taov.arcade.runtime.identity.MatchModeConfigId;
import com.brabefen.taov.arcade.runtime.identity.TeamConfigId;

import java.util.Map;

public final class ArcadeConfigSet {
    private final Map<ArenaConfigId, ArenaConfig> arenas;
    private final Map<ArenaSpaceId, ArenaSpaceConfig> arenaSpaces;
    private final Map<TeamConfigId, TeamConfig> teams;
    private final Map<MatchConfigId, MatchConfig> matches;
    private final Map<MatchModeConfigId, MatchModeConfig> matchModes;

    /**
     * Parameter order differs from field order, with arena spaces first here. A null map throws
     * NullPointerException naming the argument, and Map.copyOf then throws on any null key or
     * value.
     */
    public ArcadeConfigSet(
            Map<ArenaSpaceId, ArenaSpaceConfig> arenaSpaces,
            Map<ArenaConfigId, ArenaConfig> arenas,
            Map<TeamConfigId, TeamConfig> teams,
            Map<MatchConfigId, MatchConfig> matches,
            Map<MatchModeConfigId, MatchModeConfig> matchModes
    ) {
        this.arenaSpaces = Map.copyOf(java.util.Objects.requireNonNull(arenaSpaces, "arenaSpaces"));
        this.arenas = Map.copyOf(java.util.Objects.requireNonNull(arenas, "arenas"));
        this.teams = Map.copyOf(java.util.Objects.requireNonNull(teams, "teams"));
        this.matches = Map.copyOf(java.util.Objects.requireNonNull(matches, "matches"));
        this.matchModes = Map.copyOf(java.util.Objects.requireNonNull(matchModes, "matchModes"));
    }

    /**
     * Builds a set with no arena spaces, so requireArenaSpace throws for every id and the
     * validator checks no levels.
     */
    public ArcadeConfigSet(
            Map<ArenaConfigId, ArenaConfig> arenas,
            Map<TeamConfigId, TeamConfig> teams,
            Map<MatchConfigId, MatchConfig> matches,
            Map<MatchModeConfigId, MatchModeConfig> matchModes
    ) {
        this(Map.of(), arenas, teams, matches, matchModes);
    }

    /**
     * Returns the stored unmodifiable copy itself, so callers cannot change the set through it;
     * the other four accessors behave the same way.
     */
    public Map<ArenaConfigId, ArenaConfig> arenas() {
        return arenas;
    }

    public Map<ArenaSpaceId, ArenaSpaceConfig> arenaSpaces() {
        return arenaSpaces;
    }

    public Map<TeamConfigId, TeamConfig> teams() {
        return teams;
    }

    public Map<MatchConfigId, MatchConfig> matches() {
        return matches;
    }

    public Map<MatchModeConfigId, MatchModeConfig> matchModes() {
        return matchModes;
    }

    /**
     * A null id throws NullPointerException, and an id with no entry throws
     * IllegalArgumentException carrying id.value(). The four other require methods follow this
     * pattern over their own tables.
     */
    public ArenaConfig requireArena(ArenaConfigId id) {
        var config = arenas.get(java.util.Objects.requireNonNull(id, "id"));
        if (config == null) {
            throw new IllegalArgumentException("unknown arena config " + id.value());
        }
        return config;
    }

    public ArenaSpaceConfig requireArenaSpace(ArenaSpaceId id) {
        var config = arenaSpaces.get(java.util.Objects.requireNonNull(id, "id"));
        if (config == null) {
            throw new IllegalArgumentException("unknown arena space " + id.value());
        }
        return config;
    }

    public TeamConfig requireTeam(TeamConfigId id) {
        var config = teams.get(java.util.Objects.requireNonNull(id, "id"));
        if (config == null) {
            throw new IllegalArgumentException("unknown team config " + id.value());
        }
        return config;
    }

    public MatchConfig requireMatch(MatchConfigId id) {
        var config = matches.get(java.util.Objects.requireNonNull(id, "id"));
        if (config == null) {
            throw new IllegalArgumentException("unknown match config " + id.value());
        }
        return config;
    }

    public MatchModeConfig requireMatchMode(MatchModeConfigId id) {
        var config = matchModes.get(java.util.Objects.requireNonNull(id, "id"));
        if (config == null) {
            throw new IllegalArgumentException("unknown match mode config " + id.value());
        }
        return config;
    }
}
