/*
 * Turns a JSON string carried on a projectile into munition properties. The string may name a
 * template config and hold an overrides object; overrides are flattened into single-path leaves,
 * range-checked, and each one is parsed on top of the result of the previous one. Any failure
 * falls back to the config properties already chosen, so a bad string never stops resolution. The
 * encoded resolver caches one result per projectile instance.
 */
package com.brabefen.taov.weapons.munitions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataAccessor;
import com.brabefen.shaolib.munitions.config.MunitionConfigManager;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;

public final class DynamicMunitionResolver {
    private DynamicMunitionResolver() {
    }

    public static <P extends MunitionProperties> MunitionPropertyResolver<P> encoded(
            final MunitionPropertyType<P> type,
            final ProjectileDataAccessor<String> encodedProperties) {
        // Weak keys let entries go once a projectile instance is no longer strongly reachable;
        // each resolver owns its own cache.
        final Map<ProjectileInstance, P> cache = new WeakHashMap<>();
        return projectile -> {
            // The lock is needed because WeakHashMap is not thread-safe and the resolver may be
            // called from several threads.
            synchronized (cache) {
                // Computed once per instance, so a later change to the encoded string on that
                // projectile is not picked up.
                return cache.computeIfAbsent(projectile, value -> resolve(
                        type,
                        value.get(encodedProperties)
                ));
            }
        };
    }

    public static <P extends MunitionProperties> P resolve(
            final MunitionPropertyType<P> type,
            final String encoded) {
        P fallback = MunitionConfigManager.properties(type);
        // Null, empty or whitespace-only input skips parsing and returns the type's configured
        // properties.
        if (encoded == null || encoded.isBlank()) {
            return fallback;
        }
        try {
            // Example input: {"template":"ns:shell","overrides":{"ballistics":{"drag":0.5}}}; a
            // non-object root throws and is caught below.
            final JsonObject root = JsonParser.parseString(encoded).getAsJsonObject();
            if (root.has("template")) {
                final ResourceLocation template = ResourceLocation.tryParse(root.get("template").getAsString());
                // An unparsable template id keeps the type default rather than failing the whole
                // string.
                if (template != null) {
                    fallback = MunitionConfigManager.properties(template, type);
                }
            }
            // A missing or non-object overrides entry yields no leaves, so the template properties
            // come back unchanged.
            final JsonObject overrides = root.has("overrides") && root.get("overrides").isJsonObject()
                    ? root.getAsJsonObject("overrides")
                    : new JsonObject();
            return applyLeaves(type, overrides, fallback);
        } catch (final RuntimeException ignored) {
            return fallback;
        }
    }

    private static <P extends MunitionProperties> P applyLeaves(
            final MunitionPropertyType<P> type,
            final JsonObject overrides,
            final P fallback) {
        // Applying leaves one at a time lets a rejected or failing leaf be skipped while the
        // others still take effect.
        final List<Leaf> leaves = new ArrayList<>();
        collect(overrides, List.of(), leaves);
        P resolved = fallback;
        for (final Leaf leaf : leaves) {
            if (!isSafe(leaf)) {
                continue;
            }
            try {
                resolved = type.parse(nest(leaf), resolved);
            } catch (final RuntimeException ignored) {
            }
        }
        return resolved;
    }

    private static boolean isSafe(final Leaf leaf) {
        // Strings, booleans, arrays and nulls pass unchecked; only numeric leaves are
        // range-tested.
        if (!leaf.value().isJsonPrimitive() || !leaf.value().getAsJsonPrimitive().isNumber()) {
            return true;
        }
        final double value;
        try {
            // Converting a number leaf to double should not throw, but if it does the leaf is
            // rejected.
            value = leaf.value().getAsDouble();
        } catch (final RuntimeException exception) {
            return false;
        }
        // NaN and infinities are rejected whatever the path.
        if (!Double.isFinite(value)) {
            return false;
        }
        // Example: path ["ballistics","drag"] gives "ballistics.drag"; 0.5 passes, 5.0 is
        // rejected.
        final String key = String.join(".", leaf.path());
        return switch (key) {
            case "ballistics.durability_mass",
                 "ballistics.penetration",
                 "ballistics.toughness" -> within(value, 0.0D, 100000.0D);
            // Gravity is the only bounded key allowed to be negative, within plus or minus 4.
            case "ballistics.gravity" -> Math.abs(value) <= 4.0D;
            case "ballistics.deflection" -> within(value, 0.0D, 1.0D);
            case "ballistics.drag" -> within(value, 0.0D, 4.0D);
            case "impact.max_penetrations",
                 "impact.max_ricochets" -> within(value, 0.0D, 1024.0D);
            case "runtime.max_distance" -> within(value, 0.0D, 1000000.0D);
            case "runtime.terminal_ttl_ticks",
                 "runtime.detonation_ttl_ticks" -> within(value, 0.0D, 72000.0D);
            case "effects.explosion.power",
                 "dual_impact.spall_explosion_power" -> within(value, 0.0D, 256.0D);
            case "dual_impact.maximum_momentum" -> within(value, 0.0D, 10000000.0D);
            case "damage.entity_damage" -> within(value, 0.0D, 1000000.0D);
            case "dual_cannon.initial_velocity" ->
                    within(value, 0.0D, 256.0D);
            case "dual_cannon.projectile_spread",
                 "dual_cannon.minimum_spread" -> within(value, 0.0D, 180.0D);
            // Numeric paths not listed here have no range limit.
            default -> true;
        };
    }

    private static boolean within(final double value, final double minimum, final double maximum) {
        // Both bounds are inclusive.
        return value >= minimum && value <= maximum;
    }

    /**
     * Nested objects are descended into; every other value becomes a leaf, and an empty object
     * adds nothing.
     */
    private static void collect(final JsonObject value, final List<String> path, final List<Leaf> result) {
        for (final var entry : value.entrySet()) {
            final List<String> next = new ArrayList<>(path);
            next.add(entry.getKey());
            if (entry.getValue().isJsonObject()) {
                collect(entry.getValue().getAsJsonObject(), next, result);
            } else {
                // The path list is frozen and the value deep-copied so each leaf is independent of
                // the parsed tree.
                result.add(new Leaf(List.copyOf(next), entry.getValue().deepCopy()));
            }
        }
    }

    /**
     * Rebuilds a one-path object, for example ["ballistics","drag"] with 0.5 becomes
     * {"ballistics":{"drag":0.5}}.
     */
    private static JsonObject nest(final Leaf leaf) {
        final JsonObject root = new JsonObject();
        JsonObject cursor = root;
        for (int index = 0; index < leaf.path().size() - 1; index++) {
            final JsonObject child = new JsonObject();
            cursor.add(leaf.path().get(index), child);
            cursor = child;
        }
        // The path always has at least one key because collect adds one before recording a leaf.
        cursor.add(leaf.path().getLast(), leaf.value());
        return root;
    }

    private record Leaf(List<String> path, JsonElement value) {}
}
