/*
 * Looks up a loaded arcade blueprint by its short key, giving empty when the key is unknown.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ArcadeBlueprintSource {
    Optional<CachedArcadeBlueprint> blueprint(ResourceLocation key);
}
