/*
 * Process-wide lookup of air weapon definitions by id or by normalized alias string. Registering a
 * definition stores it by id and also adds its full id text, its bare path and any extra aliases
 * as aliases. Lookups by string try the alias map first, then parse the string as an id that must
 * already be registered. Every public method is synchronized on the single shared instance.
 */
package com.brabefen.taov.core.airweapon.definition;

import com.brabefen.taov.core.foundation.TaovStrings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AirWeaponDefinitionRegistry {
    public static final AirWeaponDefinitionRegistry INSTANCE = new AirWeaponDefinitionRegistry();

    /**
     * Insertion-ordered, so all() lists definitions in first-registration order; re-registering an
     * id replaces the value but keeps its position.
     */
    private final Map<ResourceLocation, AirWeaponDefinition> definitions = new LinkedHashMap<>();
    /**
     * Alias keys are normalized strings; a later registration of the same alias silently redirects
     * it to the new target.
     */
    private final Map<String, ResourceLocation> aliases = new LinkedHashMap<>();

    /**
     * For an id ns:heavy_bomb, both "ns:heavy_bomb" and "heavy_bomb" become aliases, so two
     * namespaces sharing a path leave the bare path pointing at whichever registered last.
     */
    public synchronized @NotNull AirWeaponDefinition register(@NotNull AirWeaponDefinition definition, String... aliases) {
        Objects.requireNonNull(definition, "definition");
        definitions.put(definition.id(), definition);
        registerAlias(definition.id().toString(), definition.id());
        registerAlias(definition.id().getPath(), definition.id());
        if (aliases != null) {
            for (String alias : aliases) {
                registerAlias(alias, definition.id());
            }
        }
        return definition;
    }

    /**
     * Null or blank aliases are ignored rather than rejected.
     */
    public synchronized void registerAlias(@Nullable String alias, @NotNull ResourceLocation target) {
        if (alias == null || alias.isBlank()) {
            return;
        }
        aliases.put(TaovStrings.normalizeKey(alias), target);
    }

    public synchronized @NotNull Optional<AirWeaponDefinition> get(@Nullable String idOrAlias) {
        ResourceLocation id = resolveId(idOrAlias).orElse(null);
        return id == null ? Optional.empty() : Optional.ofNullable(definitions.get(id));
    }

    public synchronized @NotNull Optional<AirWeaponDefinition> get(@Nullable ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : definitions.get(id));
    }

    /**
     * A string that fails to parse as an id, or parses to an unregistered id, yields empty instead
     * of throwing.
     */
    public synchronized @NotNull Optional<ResourceLocation> resolveId(@Nullable String idOrAlias) {
        if (idOrAlias == null || idOrAlias.isBlank()) {
            return Optional.empty();
        }
        String normalized = TaovStrings.normalizeKey(idOrAlias);
        ResourceLocation alias = aliases.get(normalized);
        if (alias != null) {
            return Optional.of(alias);
        }
        try {
            ResourceLocation parsed = ResourceLocation.parse(normalized);
            return definitions.containsKey(parsed) ? Optional.of(parsed) : Optional.empty();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Returns an unmodifiable copy, so later registrations do not change a list already handed
     * out.
     */
    public synchronized @NotNull Collection<AirWeaponDefinition> all() {
        return List.copyOf(definitions.values());
    }
}
