/*
 * Provides strict Gson field readers for tutorial definitions. Every failure throws
 * TutorialDefinitionException with a dotted path, for example path "$scene" and field "id" give
 * "$scene.id", and array items give "$scene.args[2]". Required readers treat a missing field and a
 * wrong type alike. Optional readers return a default when the key is absent but run the same
 * checks when it is present, so an explicit JSON null still fails. text builds a TutorialText, and
 * without returns a stripped copy.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;

final class TutorialJson {
    private TutorialJson() {}

    /**
     * Rejects any key outside allowed but does not require the allowed keys to be present.
     */
    static void requireOnly(JsonObject object, String path, String... allowed) {
        var names = new HashSet<>(Arrays.asList(allowed));
        for (var key : object.keySet()) {
            if (!names.contains(key)) {
                throw new TutorialDefinitionException(path + "." + key, "unknown field");
            }
        }
    }

    static String requiredString(JsonObject object, String field, String path) {
        var element = object.get(field);
        if (element == null || !element.isJsonPrimitive()
            || !element.getAsJsonPrimitive().isString()) {
            throw new TutorialDefinitionException(path + "." + field, "expected string");
        }
        // The value is trimmed before the blank check and returned trimmed, so "  a " yields "a"
        // and "   " fails as blank.
        var value = element.getAsString().trim();
        if (value.isEmpty()) {
            throw new TutorialDefinitionException(path + "." + field, "cannot be blank");
        }
        return value;
    }

    static Optional<String> optionalString(JsonObject object, String field, String path) {
        return object.has(field) ? Optional.of(requiredString(object, field, path)) : Optional.empty();
    }

    static int requiredInt(JsonObject object, String field, String path) {
        var element = object.get(field);
        if (element == null || !element.isJsonPrimitive()
            || !element.getAsJsonPrimitive().isNumber()) {
            throw new TutorialDefinitionException(path + "." + field, "expected integer");
        }
        // Any runtime failure from Gson's conversion is reported as the same integer error instead
        // of escaping.
        try {
            return element.getAsInt();
        } catch (RuntimeException exception) {
            throw new TutorialDefinitionException(path + "." + field, "expected integer");
        }
    }

    /**
     * The minimum applies only to a value that is present; defaultValue is returned unchecked. For
     * example, minimum 0 with value -1 reports "must be >= 0".
     */
    static long optionalLong(JsonObject object, String field, long defaultValue, long minimum, String path) {
        if (!object.has(field)) return defaultValue;
        var element = object.get(field);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new TutorialDefinitionException(path + "." + field, "expected integer");
        }
        long value;
        try {
            value = element.getAsLong();
        } catch (RuntimeException exception) {
            throw new TutorialDefinitionException(path + "." + field, "expected integer");
        }
        if (value < minimum) {
            throw new TutorialDefinitionException(path + "." + field, "must be >= " + minimum);
        }
        return value;
    }

    static double requiredPositiveDouble(JsonObject object, String field, String path) {
        var element = object.get(field);
        if (element == null || !element.isJsonPrimitive()
            || !element.getAsJsonPrimitive().isNumber()) {
            throw new TutorialDefinitionException(path + "." + field, "expected number");
        }
        var value = element.getAsDouble();
        // Rejects NaN, both infinities, zero and negative numbers.
        if (!Double.isFinite(value) || value <= 0.0D) {
            throw new TutorialDefinitionException(path + "." + field, "must be finite and > 0");
        }
        return value;
    }

    /**
     * The default is returned without the positivity check.
     */
    static double optionalPositiveDouble(JsonObject object, String field, double defaultValue, String path) {
        return object.has(field) ? requiredPositiveDouble(object, field, path) : defaultValue;
    }

    static boolean requiredBoolean(JsonObject object, String field, String path) {
        var element = object.get(field);
        if (element == null || !element.isJsonPrimitive()
            || !element.getAsJsonPrimitive().isBoolean()) {
            throw new TutorialDefinitionException(path + "." + field, "expected boolean");
        }
        return element.getAsBoolean();
    }

    static JsonObject requiredObject(JsonObject object, String field, String path) {
        var element = object.get(field);
        if (element == null || !element.isJsonObject()) {
            throw new TutorialDefinitionException(path + "." + field, "expected object");
        }
        return element.getAsJsonObject();
    }

    static JsonArray requiredArray(JsonObject object, String field, String path) {
        var element = object.get(field);
        if (element == null || !element.isJsonArray()) {
            throw new TutorialDefinitionException(path + "." + field, "expected array");
        }
        return element.getAsJsonArray();
    }

    static JsonArray optionalArray(JsonObject object, String field, String path) {
        return object.has(field) ? requiredArray(object, field, path) : new JsonArray();
    }

    /**
     * The index must lie within the array; only the element's type is checked here.
     */
    static JsonObject objectAt(JsonArray array, int index, String path) {
        var element = array.get(index);
        if (!element.isJsonObject()) {
            throw new TutorialDefinitionException(path + "[" + index + "]", "expected object");
        }
        return element.getAsJsonObject();
    }

    /**
     * All three keys are optional. Args may be any primitive and are stored as strings, so 3 and
     * true become "3" and "true". An IllegalArgumentException raised while building the text is
     * rethrown as a definition error at this object's path.
     */
    static TutorialText text(JsonObject object, String path) {
        requireOnly(object, path, "translate", "fallback", "args");
        var args = new ArrayList<String>();
        if (object.has("args")) {
            var array = requiredArray(object, "args", path);
            for (var index = 0; index < array.size(); ++index) {
                var element = array.get(index);
                if (!element.isJsonPrimitive()) {
                    throw new TutorialDefinitionException(
                        path + ".args[" + index + "]",
                        "expected primitive"
                    );
                }
                args.add(element.getAsString());
            }
        }
        try {
            return new TutorialText(
                optionalString(object, "translate", path),
                optionalString(object, "fallback", path),
                args
            );
        } catch (IllegalArgumentException exception) {
            throw new TutorialDefinitionException(path, exception.getMessage());
        }
    }

    /**
     * A deep copy leaves source unchanged, and names that are absent are simply ignored.
     */
    static JsonObject without(JsonObject source, String... names) {
        var copy = source.deepCopy();
        for (var name : names) copy.remove(name);
        return copy;
    }
}
