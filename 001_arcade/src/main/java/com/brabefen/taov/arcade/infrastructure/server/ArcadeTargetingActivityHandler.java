/*
 * Decides, for each targeting event, whether both bodies belong to actors of the host's active
 * match, and sends a red warning marker to the target body's cluster when the source is hostile
 * and carries the warning HUD tag. register() installs handle() once with the shared handler
 * registry. handle() finds the active match, maps both body ids to actors, checks hostility and
 * the tag, then reads per-source options from the tag's JSON parameters. Options fills each
 * setting separately, falling back to its default when the value is missing or unreadable and
 * clamping it to a range otherwise.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.core.targetingactivity.BodyActivityWarning;
import com.brabefen.taov.core.targetingactivity.BodyActivityWarnings;
import com.brabefen.taov.core.targetingactivity.TargetingActivityEvent;
import com.brabefen.taov.core.targetingactivity.TargetingActivityHandler;
import com.brabefen.taov.core.targetingactivity.TargetingActivityHandlers;
import com.brabefen.taov.core.targetingactivity.TargetingSeverity;

import java.util.Locale;
import java.util.OptionalInt;

import org.jetbrains.annotations.NotNull;

/**
 * Handles targeting activity between actors of the active match. Events whose
 * source and target bodies both belong to actors are always taken; a hostile
 * source carrying the targeting-warning tag additionally notifies the target
 * body's cluster with a warning marker.
 */
public final class ArcadeTargetingActivityHandler {
    public static final int PRIORITY = 100;

    /**
     * Defaults used when the tag parameters omit a field or hold a value that cannot be read;
     * explicit values are clamped to the ranges set in Options.parse.
     */
    private static final int DEFAULT_SIZE_PIXELS = 12;
    private static final int DEFAULT_TTL_TICKS = 10;
    private static final int DEFAULT_COOLDOWN_TICKS = 20;
    private static final int WARNING_COLOR = 0xFFFF3030; // opaque ARGB red

    /**
     * Read and written only inside the synchronized register(), so repeated or concurrent calls
     * register the handler just once.
     */
    private static boolean registered;

    private ArcadeTargetingActivityHandler() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        TargetingActivityHandlers.register(
                TaovArcade.id("targeting_activity/actor_warning"),
                PRIORITY,
                ArcadeTargetingActivityHandler::handle);
    }

    private static TargetingActivityHandler.@NotNull Result handle(@NotNull TargetingActivityEvent event) {
        MatchRuntime<?> match = ArcadeServerHosts.find(event.level().getServer())
                .flatMap(host -> host.runtime().activeMatch())
                .orElse(null);
        // With no active match there are no actors to look up, so the event is left as PASS
        // instead of being consumed.
        if (match == null) return TargetingActivityHandler.Result.PASS;
        ActorState source = match.state().actors().actorByBodyId(event.sourceBodyId().id()).orElse(null);
        ActorState target = match.state().actors().actorByBodyId(event.targetBodyId().id()).orElse(null);
        // A body that maps to no actor, on either side, also gives PASS; only actor-to-actor
        // events reach the TAKEN results below.
        if (source == null || target == null) return TargetingActivityHandler.Result.PASS;

        // Events between actors are always consumed; only hostile sources with
        // the warning tag raise an alert on the target.
        if (!hostile(source, target)
                || !source.hasTag(ArcadeMatchTags.TARGETING_WARNING_HUD)) return TargetingActivityHandler.Result.TAKEN;
        // The tag may carry no parameters; a null root gives every option its default, so a bare
        // tag warns from SCAN severity up with a 12-pixel marker shown for 10 ticks.
        Options options = Options.parse(source.tagParams(ArcadeMatchTags.TARGETING_WARNING_HUD).orElse(null));
        // Events weaker than the configured minimum are still consumed; only the marker is left
        // out.
        if (!event.severity().atLeast(options.minimumSeverity())) return TargetingActivityHandler.Result.TAKEN;
        BodyActivityWarnings.notifyCluster(
                event.level(),
                event.targetBodyId(),
                new BodyActivityWarning(
                        event.sourcePosition(),
                        event.sourceType(),
                        event.severity(),
                        options.sizePixels(),
                        WARNING_COLOR,
                        OptionalInt.of(options.ttlTicks()),
                        options.cooldownTicks()));
        return TargetingActivityHandler.Result.TAKEN;
    }

    /**
     * Hostility needs two distinct actors that both have a deployment team, with different teams;
     * an actor with no team is never hostile and is never treated as an enemy.
     */
    private static boolean hostile(ActorState source, ActorState target) {
        if (source.actorId().equals(target.actorId())) return false;
        return source.deploymentTeamId().isPresent()
                && target.deploymentTeamId().isPresent()
                && !source.deploymentTeamId().orElseThrow().equals(target.deploymentTeamId().orElseThrow());
    }

    private record Options(
            @NotNull TargetingSeverity minimumSeverity,
            int sizePixels,
            int ttlTicks,
            int cooldownTicks
    ) {
        /**
         * Each integer is clamped into its range, for example sizePixels 1000 becomes 512 and
         * ttlTicks 0 becomes 1; cooldownTicks is the only field allowed to be 0.
         */
        private static @NotNull Options parse(JsonObject root) {
            return new Options(
                    severity(root, "minimumSeverity", TargetingSeverity.SCAN),
                    integer(root, "sizePixels", DEFAULT_SIZE_PIXELS, 1, 512),
                    integer(root, "ttlTicks", DEFAULT_TTL_TICKS, 1, 1200),
                    integer(root, "cooldownTicks", DEFAULT_COOLDOWN_TICKS, 0, 1200));
        }

        /**
         * Enum names match after trimming and upper-casing, so " scan " reads as SCAN; an unknown
         * name or a non-string value throws inside the try and yields the fallback.
         */
        private static @NotNull TargetingSeverity severity(JsonObject root, String key, TargetingSeverity fallback) {
            if (root == null || !root.has(key)) return fallback;
            try {
                return TargetingSeverity.valueOf(root.get(key).getAsString().trim()
                        .toUpperCase(Locale.ROOT));
            } catch (RuntimeException ignored) {
                return fallback;
            }
        }

        private static int integer(JsonObject root, String key, int fallback, int minimum, int maximum) {
            if (root == null) return fallback;
            JsonElement element = root.get(key);
            // Objects, arrays and JSON null are not primitives and go straight to the fallback; a
            // primitive that getAsInt cannot parse, such as a non-numeric string, is caught below
            // and also falls back.
            if (element == null || !element.isJsonPrimitive()) return fallback;
            try {
                return Math.clamp(element.getAsInt(), minimum, maximum);
            } catch (RuntimeException ignored) {
                return fallback;
            }
        }
    }
}
