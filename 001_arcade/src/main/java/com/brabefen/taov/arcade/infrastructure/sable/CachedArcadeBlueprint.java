/*
 * Immutable pairing of a blueprint's short key, its decoded blueprint and its decode diagnostics,
 * as stored by the blueprint cache.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintDiagnosticReport;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record CachedArcadeBlueprint(
        ResourceLocation key,
        SableBlueprint blueprint,
        BlueprintDiagnosticReport diagnostics
) {
    public CachedArcadeBlueprint {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(blueprint, "blueprint");
        // Key and blueprint are required, and missing diagnostics become an empty report so that
        // readers never see null.
        diagnostics = diagnostics == null ? BlueprintDiagnosticReport.empty() : diagnostics;
    }
}
