// Stand-in for Minecraft's Component: chat text built from literals and translation keys.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The plain text, siblings included. */
    @Override
    String getString();

    /** A copy that can be restyled or appended to. */
    MutableComponent copy();

    default FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return () -> text;
    }

    /** Reads the JSON text format: a string, an array, or {text|translate, with, extra, color, bold...}. */
    final class Serializer {
        private Serializer() {
        }

        /**
         * The registries argument is ignored here.
         */
        public static @Nullable MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : read(element);
        }

        private static MutableComponent read(JsonElement element) {
            if (element.isJsonPrimitive()) {
                return literal(element.getAsString());
            }
            if (element.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement part : element.getAsJsonArray()) {
                    if (first == null) {
                        first = read(part);
                    } else {
                        first.append(read(part));
                    }
                }
                if (first == null) {
                    throw new IllegalArgumentException("Empty component array");
                }
                return first;
            }
            JsonObject object = element.getAsJsonObject();
            MutableComponent component;
            if (object.has("text")) {
                component = literal(object.get("text").getAsString());
            } else if (object.has("translate")) {
                Object[] args = object.has("with")
                        ? object.getAsJsonArray("with").asList().stream().map(Serializer::read).toArray() : new Object[0];
                component = translatable(object.get("translate").getAsString(), args);
            } else {
                throw new IllegalArgumentException("Don't know how to turn " + json(object) + " into a Component");
            }
            if (object.has("color")) {
                // Only named colours are read; a hex colour such as #FF0000, which Minecraft
                // accepts, makes valueOf throw here.
                net.minecraft.ChatFormatting named = net.minecraft.ChatFormatting.valueOf(
                        object.get("color").getAsString().toUpperCase(java.util.Locale.ROOT));
                component.withStyle(named);
            }
            // Of the style flags only bold is read; italic, underlined and the other style keys
            // are ignored here, unlike Minecraft.
            if (object.has("bold") && object.get("bold").getAsBoolean()) {
                component.withStyle(net.minecraft.ChatFormatting.BOLD);
            }
            if (object.has("extra")) {
                object.getAsJsonArray("extra").forEach(part -> component.append(read(part)));
            }
            return component;
        }

        private static String json(JsonObject object) {
            return object.toString();
        }
    }
}
