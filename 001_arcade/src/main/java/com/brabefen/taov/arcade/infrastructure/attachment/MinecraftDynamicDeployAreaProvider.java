/*
 * Adapts the match runtime's deploy-area port to a live server. It turns the request's level id
 * string into a loaded ServerLevel, builds a body id in that level's dimension, and returns the
 * deploy-area leases still active on that body. An unknown or unparsable level gives an empty
 * list.
 */
package com.brabefen.taov.arcade.infrastructure.attachment;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.arcade.runtime.arcade.DeployAreaLease;
import com.brabefen.taov.arcade.runtime.match.port.DynamicDeployAreaProvider;
import com.brabefen.taov.arcade.runtime.match.port.DynamicDeployAreaRequest;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class MinecraftDynamicDeployAreaProvider implements DynamicDeployAreaProvider {
    private final MinecraftServer server;

    public MinecraftDynamicDeployAreaProvider(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    @Override
    public List<DeployAreaLease> activeDeployAreas(DynamicDeployAreaRequest request) {
        ServerLevel level = level(request.levelId());
        if (level == null) {
            return List.of();
        }
        // The body id takes the resolved level's own dimension, so the service's dimension check
        // always passes for this pair.
        BodyId bodyId = new BodyId(level.dimension(), request.bodyId());
        return ArcadeBodyRuntimeAttachmentService.activeDeployAreas(level, bodyId);
    }

    private ServerLevel level(String levelId) {
        // tryParse returns null for malformed ids instead of throwing. A well-formed id that names
        // no loaded dimension makes getLevel return null, and the caller turns both cases into an
        // empty list.
        ResourceLocation id = ResourceLocation.tryParse(levelId);
        if (id == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }
}
