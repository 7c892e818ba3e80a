/*
 * Keeps a per-actor cache of acoustic definitions for the active match and serves it to player
 * views. tick must be called regularly: it resets the cache when the match ends or changes,
 * reparses actors that changed or are due for a rescan, and drops entries of actors gone from the
 * match. parse chooses a registered parser by the tag's type and caches either a definition or an
 * unresolved entry with a status text.
 */
package com.brabefen.taov.arcade.acoustic.server;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.acoustic.definition.AcousticViewSlots;
import com.brabefen.taov.arcade.acoustic.definition.ActorAcousticDefinition;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntime;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.MatchId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.view.ViewBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ArcadeAcousticDefinitionService {
    /**
     * Unresolved entries are retried after 5 ticks, while resolved ones are rescanned every 20
     * ticks even when the actor has not changed.
     */
    private static final long UNRESOLVED_RETRY_TICKS = 5L;
    private static final long STABLE_RESCAN_TICKS = 20L;

    private final MinecraftServer server;
    private final Map<ActorId, CachedDefinition> definitions = new LinkedHashMap<>();
    private MatchId matchId;

    /**
     * Builtins are registered and the registry frozen here, so any other parser has to be
     * registered before the first service is built; later registration throws.
     */
    public ArcadeAcousticDefinitionService(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        AcousticDefinitionParsers.registerBuiltins();
        AcousticDefinitionParsers.freeze();
    }

    public void tick(ArcadeRuntime runtime, long gameTick) {
        MatchRuntime<?> match = runtime.activeMatch().orElse(null);
        if (match == null) {
            clear();
            return;
        }
        MatchId currentMatchId = match.state().core().matchId();
        if (!currentMatchId.equals(matchId)) {
            clear();
            matchId = currentMatchId;
        }
        ServerLevel level = level(match.state().core().levelId());
        if (level == null) {
            // Only the entries are dropped; matchId is kept, so the cache is not reset a second
            // time when the level becomes available again.
            definitions.clear();
            return;
        }

        Set<ActorId> liveActors = new LinkedHashSet<>();
        for (ActorState actor : match.state().actors().actors()) {
            liveActors.add(actor.actorId());
            CachedDefinition cached = definitions.get(actor.actorId());
            // Example: resolved at tick 100 with nothing changed, the actor is skipped until tick
            // 120; if its lastObservedTick changes at tick 105, it is parsed at 105.
            boolean changed = cached == null || cached.actorObservedTick() != actor.lastObservedTick();
            if (!changed && gameTick < cached.nextScanTick()) {
                continue;
            }
            parse(level, actor, gameTick);
        }
        definitions.keySet().removeIf(actorId -> !liveActors.contains(actorId));
    }

    public void buildView(UUID playerId, ArcadeRuntime runtime, ViewBuilder builder) {
        // Nothing is added until a match is tracked and the player belongs to a match.
        if (matchId == null || runtime.matchForPlayer(playerId).isEmpty()) {
            return;
        }
        ArrayList<Map.Entry<ActorId, CachedDefinition>> ordered = new ArrayList<>(definitions.entrySet());
        // Sorting by the id string adds slots in a fixed order; unresolved entries hold no
        // definition and are skipped.
        ordered.sort(Map.Entry.comparingByKey((left, right) -> left.value().compareTo(right.value())));
        for (Map.Entry<ActorId, CachedDefinition> entry : ordered) {
            if (entry.getValue().definition() != null) {
                builder.put(AcousticViewSlots.actor(entry.getKey()), entry.getValue().definition());
            }
        }
    }

    public Map<ActorId, ActorAcousticDefinition> definitions() {
        LinkedHashMap<ActorId, ActorAcousticDefinition> result = new LinkedHashMap<>();
        definitions.forEach((actorId, cached) -> {
            if (cached.definition() != null) {
                result.put(actorId, cached.definition());
            }
        });
        // Map.copyOf gives an unmodifiable snapshot whose iteration order is unspecified, so the
        // order collected above is not kept.
        return Map.copyOf(result);
    }

    public void clear() {
        definitions.clear();
        matchId = null;
    }

    private void parse(ServerLevel level, ActorState actor, long gameTick) {
        JsonObject tag = actor.tagParams(ArcadeMatchTags.ACOUSTIC_HANDLER).orElse(null);
        // A missing tag or a deleted actor removes the entry, so such an actor has no cache and is
        // parsed again on every tick.
        if (tag == null || actor.isDeleted()) {
            definitions.remove(actor.actorId());
            return;
        }
        ResourceLocation type = id(tag, "type");
        ResourceLocation profile = id(tag, "profile");
        AcousticDefinitionParser parser = type == null
                ? null
                : AcousticDefinitionParsers.find(type).orElse(null);
        // A type or profile that is absent, not a primitive or unparseable gives "invalid acoustic
        // tag"; a valid type with no registered parser gives "unknown handler".
        if (type == null || profile == null || parser == null) {
            cacheUnresolved(actor, gameTick, type == null || profile == null
                    ? "invalid acoustic tag" : "unknown handler " + type);
            return;
        }
        try {
            JsonObject payload = parser.parse(level, actor).orElse(null);
            // An empty parser result is cached as unresolved and retried after the short delay.
            if (payload == null) {
                cacheUnresolved(actor, gameTick, "required leases unavailable");
                return;
            }
            // The level id is the dimension's location string; construction can throw, which is
            // caught below like a parser error.
            ActorAcousticDefinition definition = new ActorAcousticDefinition(
                    ActorAcousticDefinition.CURRENT_SCHEMA_VERSION,
                    actor.actorId(),
                    level.dimension().location().toString(),
                    type,
                    profile,
                    payload
            );
            definitions.put(actor.actorId(), new CachedDefinition(
                    definition,
                    actor.lastObservedTick(),
                    gameTick + STABLE_RESCAN_TICKS,
                    "active"
            ));
        } catch (RuntimeException exception) {
            TaovArcade.LOGGER.warn("Failed to parse acoustic definition for actor {}",
                    actor.actorId().value(), exception);
            // The status uses the exception message, or the class's simple name when there is no
            // message.
            cacheUnresolved(actor, gameTick, "parser error: " + detail(exception));
        }
    }

    /**
     * Storing the observed tick lets tick notice later actor changes even though no definition
     * exists.
     */
    private void cacheUnresolved(ActorState actor, long gameTick, String status) {
        definitions.put(actor.actorId(), new CachedDefinition(
                null,
                actor.lastObservedTick(),
                gameTick + UNRESOLVED_RETRY_TICKS,
                status
        ));
    }

    public Map<ActorId, String> statuses() {
        LinkedHashMap<ActorId, String> result = new LinkedHashMap<>();
        definitions.forEach((actorId, cached) -> result.put(actorId, cached.status()));
        return Map.copyOf(result);
    }

    private ServerLevel level(String levelId) {
        ResourceLocation location = ResourceLocation.tryParse(levelId);
        return location == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, location));
    }

    private static ResourceLocation id(JsonObject data, String field) {
        return data.has(field) && data.get(field).isJsonPrimitive()
                ? ResourceLocation.tryParse(data.get(field).getAsString()) : null;
    }

    private static String detail(RuntimeException exception) {
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }

    /**
     * A null definition marks an unresolved entry; status holds "active" or the reason it is
     * unresolved.
     */
    private record CachedDefinition(
            ActorAcousticDefinition definition,
            long actorObservedTick,
            long nextScanTick,
            String status
    ) {
    }
}
