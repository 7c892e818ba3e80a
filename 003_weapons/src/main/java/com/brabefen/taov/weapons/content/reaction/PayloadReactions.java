/*
 * Holds the loaded reaction table and serves typed lookups to launcher code. The reload listener
 * installs a new immutable map through replace(). Each accessor builds a key from launcher and
 * payload and returns the stored record if it has the expected class; otherwise it returns the
 * fallback the caller supplied. Until the first reload the table is empty, so every lookup yields
 * its fallback.
 */
package com.brabefen.taov.weapons.content.reaction;

import com.brabefen.taov.weapons.TaovWeapons;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class PayloadReactions {

    /**
     * Volatile, so a map swapped in during reload is seen by lookups on other threads. The map
     * itself is never modified, only replaced.
     */
    private static volatile Map<PayloadReactionKey, PayloadReaction> reactions = Map.of();

    private PayloadReactions() {
    }

    static void replace(@NotNull Map<PayloadReactionKey, PayloadReaction> loaded) {
        // Map.copyOf gives an immutable copy, so later changes to the listener's map cannot leak
        // into the live table. It also throws on null keys or values.
        reactions = Map.copyOf(new LinkedHashMap<>(loaded));
    }

    @NotNull
    public static AutocannonPayloadReaction autocannon(
        @NotNull ResourceLocation launcher,
        @NotNull ResourceLocation payload,
        @NotNull AutocannonPayloadReaction fallback
    ) {
        PayloadReaction reaction = reactions.get(PayloadReactionKey.of(launcher, payload));
        // Example: if launcher A with payload B was loaded as a rocketpod reaction, this lookup
        // logs a warning and returns the fallback. With no entry at all, it returns the fallback
        // without logging.
        if (reaction instanceof AutocannonPayloadReaction typed) {
            return typed;
        }
        logTypeMismatch(launcher, payload, reaction, AutocannonPayloadReaction.TYPE);
        return fallback;
    }

    @NotNull
    public static RocketPodPayloadReaction rocketPod(
        @NotNull ResourceLocation launcher,
        @NotNull ResourceLocation payload,
        @NotNull RocketPodPayloadReaction fallback
    ) {
        PayloadReaction reaction = reactions.get(PayloadReactionKey.of(launcher, payload));
        if (reaction instanceof RocketPodPayloadReaction typed) {
            return typed;
        }
        logTypeMismatch(launcher, payload, reaction, RocketPodPayloadReaction.TYPE);
        return fallback;
    }

    @NotNull
    public static HellfireRackPayloadReaction hellfireRack(
        @NotNull ResourceLocation launcher,
        @NotNull ResourceLocation payload,
        @NotNull HellfireRackPayloadReaction fallback
    ) {
        PayloadReaction reaction = reactions.get(PayloadReactionKey.of(launcher, payload));
        if (reaction instanceof HellfireRackPayloadReaction typed) {
            return typed;
        }
        logTypeMismatch(launcher, payload, reaction, HellfireRackPayloadReaction.TYPE);
        return fallback;
    }

    @NotNull
    public static TauRackPayloadReaction tauRack(
        @NotNull ResourceLocation launcher,
        @NotNull ResourceLocation payload,
        @NotNull TauRackPayloadReaction fallback
    ) {
        PayloadReaction reaction = reactions.get(PayloadReactionKey.of(launcher, payload));
        if (reaction instanceof TauRackPayloadReaction typed) {
            return typed;
        }
        logTypeMismatch(launcher, payload, reaction, TauRackPayloadReaction.TYPE);
        return fallback;
    }

    @NotNull
    public static SmokeLauncherPayloadReaction smokeLauncher(
        @NotNull ResourceLocation launcher,
        @NotNull ResourceLocation payload,
        @NotNull SmokeLauncherPayloadReaction fallback
    ) {
        PayloadReaction reaction = reactions.get(PayloadReactionKey.of(launcher, payload));
        if (reaction instanceof SmokeLauncherPayloadReaction typed) {
            return typed;
        }
        logTypeMismatch(launcher, payload, reaction, SmokeLauncherPayloadReaction.TYPE);
        return fallback;
    }

    private static void logTypeMismatch(
        @NotNull ResourceLocation launcher,
        @NotNull ResourceLocation payload,
        PayloadReaction reaction,
        @NotNull ResourceLocation expected
    ) {
        // A missing entry is the normal case for pairs without JSON, so only a present entry of
        // the wrong type is logged.
        if (reaction == null) {
            return;
        }
        TaovWeapons.LOGGER.warn(
            "Payload reaction {} + {} has type {}, expected {}; using fallback",
            launcher, payload, reaction.type(), expected
        );
    }
}
