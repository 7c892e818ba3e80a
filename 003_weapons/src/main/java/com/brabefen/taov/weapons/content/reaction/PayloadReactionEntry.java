/*
 * Turns one JSON document into a launcher id, a payload id and a reaction. parse() reads the two
 * ids, then uses reaction.type to pick the matching record's codec and decodes the reaction object
 * with it. Every failure surfaces as an IllegalArgumentException that names the field, and the
 * reload listener catches these per file. key() yields the key the lookup table is indexed by.
 */
package com.brabefen.taov.weapons.content.reaction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record PayloadReactionEntry(
    ResourceLocation launcher,
    ResourceLocation payload,
    PayloadReaction reaction
) {

    public PayloadReactionEntry {
        launcher = Objects.requireNonNull(launcher, "launcher");
        payload = Objects.requireNonNull(payload, "payload");
        reaction = Objects.requireNonNull(reaction, "reaction");
    }

    @NotNull
    public static PayloadReactionEntry parse(@NotNull JsonElement element) {
        JsonObject root = requireObject(element, "payload reaction entry");
        ResourceLocation launcher = decode(ResourceLocation.CODEC, root.get("launcher"), "launcher");
        ResourceLocation payload = decode(ResourceLocation.CODEC, root.get("payload"), "payload");

        JsonObject reactionRoot = requireObject(root.get("reaction"), "reaction");
        // The type is read first because it decides which codec parses the rest. The same object,
        // type key included, is then handed to that codec.
        ResourceLocation type = decode(ResourceLocation.CODEC, reactionRoot.get("type"), "reaction.type");
        Codec<? extends PayloadReaction> codec = reactionCodec(type);
        PayloadReaction reaction = decode(codec, reactionRoot, "reaction");

        return new PayloadReactionEntry(launcher, payload, reaction);
    }

    @NotNull
    public PayloadReactionKey key() {
        return PayloadReactionKey.of(launcher, payload);
    }

    @NotNull
    private static Codec<? extends PayloadReaction> reactionCodec(@NotNull ResourceLocation type) {
        if (AutocannonPayloadReaction.TYPE.equals(type)) {
            return AutocannonPayloadReaction.CODEC;
        }
        if (RocketPodPayloadReaction.TYPE.equals(type)) {
            return RocketPodPayloadReaction.CODEC;
        }
        if (HellfireRackPayloadReaction.TYPE.equals(type)) {
            return HellfireRackPayloadReaction.CODEC;
        }
        if (TauRackPayloadReaction.TYPE.equals(type)) {
            return TauRackPayloadReaction.CODEC;
        }
        if (SmokeLauncherPayloadReaction.TYPE.equals(type)) {
            return SmokeLauncherPayloadReaction.CODEC;
        }
        throw new IllegalArgumentException("unknown payload reaction type " + type);
    }

    @NotNull
    private static JsonObject requireObject(JsonElement element, String name) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException(name + " must be an object");
        }
        return element.getAsJsonObject();
    }

    @NotNull
    private static <T> T decode(@NotNull Codec<T> codec, JsonElement element, String name) {
        // JsonObject.get returns null for a missing key, so a missing key is reported as required
        // instead of being passed to the codec.
        if (element == null) {
            throw new IllegalArgumentException(name + " is required");
        }
        return codec.parse(JsonOps.INSTANCE, element).getOrThrow(
            message -> new IllegalArgumentException(name + ": " + message)
        );
    }
}
