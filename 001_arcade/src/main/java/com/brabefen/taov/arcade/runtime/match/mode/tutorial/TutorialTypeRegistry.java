/*
 * Maps namespaced type ids to JSON decoders for one kind of tutorial element, so a type id plus
 * payload can be decoded into an object. Registration works until freeze is called, after which
 * register throws; decode keeps working either way. A duplicate id throws rather than overwriting
 * the first decoder.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class TutorialTypeRegistry<T> {
    private final String kind;
    private final LinkedHashMap<String, Decoder<? extends T>> decoders = new LinkedHashMap<>();
    private boolean frozen;

    public TutorialTypeRegistry(String kind) {
        this.kind = TutorialMarkerDefinition.requireValue(kind, "kind");
    }

    public void register(String typeId, Decoder<? extends T> decoder) {
        if (frozen) {
            throw new IllegalStateException(kind + " registry is frozen");
        }
        String key = requireNamespaced(typeId);
        if (decoders.putIfAbsent(key, Objects.requireNonNull(decoder, "decoder")) != null) {
            throw new IllegalArgumentException("duplicate " + kind + " type " + key);
        }
    }

    public void freeze() {
        this.frozen = true;
    }

    public boolean frozen() {
        return frozen;
    }

    public T decode(String typeId, JsonObject payload, String path) {
        Decoder<? extends T> decoder = decoders.get(requireNamespaced(typeId));
        if (decoder == null) {
            // An unknown type id raises a definition error that carries the given path.
            throw new TutorialDefinitionException(path, "unknown " + kind + " type " + typeId);
        }
        return decoder.decode(payload, path);
    }

    public Map<String, Decoder<? extends T>> entries() {
        return Map.copyOf(decoders);
    }

    private static String requireNamespaced(String value) {
        String checked = TutorialMarkerDefinition.requireValue(value, "typeId");
        // A colon must follow at least one character, and the id must not end with one:
        // "demo:reach" passes, while ":reach", "demo:" and "reach" fail.
        if (checked.indexOf(':') <= 0 || checked.endsWith(":")) {
            throw new IllegalArgumentException("type id must be namespaced: " + checked);
        }
        return checked;
    }

    @FunctionalInterface
    public interface Decoder<T> {
        T decode(JsonObject payload, String path);
    }
}
