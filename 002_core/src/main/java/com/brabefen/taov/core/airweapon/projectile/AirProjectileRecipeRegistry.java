/*
 * Keeps a lookup of projectile recipes by id or by normalized alias string, and every method is
 * synchronized on the registry. register stores a recipe under its id and adds the full id, the
 * bare path and any extra names as aliases. resolveId and get(String) first try the alias table,
 * then parse the key as a resource location that must already have a recipe. Insertion order is
 * kept for all().
 */
package com.brabefen.taov.core.airweapon.projectile;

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

public final class AirProjectileRecipeRegistry {
    public static final AirProjectileRecipeRegistry INSTANCE = new AirProjectileRecipeRegistry();

    private final Map<ResourceLocation, AirProjectileRecipe> recipes = new LinkedHashMap<>();
    private final Map<String, ResourceLocation> aliases = new LinkedHashMap<>();

    public synchronized @NotNull AirProjectileRecipe register(@NotNull AirProjectileRecipe recipe, String... aliases) {
        Objects.requireNonNull(recipe, "recipe");
        // Registering the same id again replaces the recipe, and the aliases added earlier still
        // point at that id.
        this.recipes.put(recipe.id(), recipe);
        this.registerAlias(recipe.id().toString(), recipe.id());
        // The bare path lets a recipe with id "ns:shell" be found as "shell". A later recipe with
        // the same path takes over that alias.
        this.registerAlias(recipe.id().getPath(), recipe.id());
        if (aliases != null) {
            for (String alias : aliases) {
                this.registerAlias(alias, recipe.id());
            }
        }
        return recipe;
    }

    public synchronized void registerAlias(@Nullable String alias, @NotNull ResourceLocation target) {
        if (alias == null || alias.isBlank()) {
            return;
        }
        // Aliases go through the same normalization as lookups, so both sides compare equal keys.
        // A null or blank alias is ignored without error.
        this.aliases.put(TaovStrings.normalizeKey(alias), target);
    }

    public synchronized @NotNull Optional<AirProjectileRecipe> get(@Nullable String idOrAlias) {
        ResourceLocation id = this.resolveId(idOrAlias).orElse(null);
        return id == null ? Optional.empty() : Optional.ofNullable(this.recipes.get(id));
    }

    public synchronized @NotNull Optional<AirProjectileRecipe> get(@Nullable ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : this.recipes.get(id));
    }

    public synchronized @NotNull Optional<ResourceLocation> resolveId(@Nullable String idOrAlias) {
        if (idOrAlias == null || idOrAlias.isBlank()) {
            return Optional.empty();
        }
        String normalized = TaovStrings.normalizeKey(idOrAlias);
        // An alias may target an id that has no recipe, since registerAlias is public; get(String)
        // then yields empty.
        ResourceLocation alias = this.aliases.get(normalized);
        if (alias != null) {
            return Optional.of(alias);
        }
        // parse throws on a string that is not a valid resource location, and that case is
        // reported as empty rather than propagated.
        try {
            ResourceLocation parsed = ResourceLocation.parse(normalized);
            return this.recipes.containsKey(parsed) ? Optional.of(parsed) : Optional.empty();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    public synchronized @NotNull Collection<AirProjectileRecipe> all() {
        // Returns an immutable snapshot, so later registrations do not change a collection already
        // handed out.
        return List.copyOf(this.recipes.values());
    }
}
