/*
 * Reports the physics mass of a loaded Sable body for the match runtime's BodyMassLookup port. The
 * level id string is parsed into a dimension key, and that level's sub-level container is asked
 * for the body. The mass tracker of a live server sub-level then supplies the value, and any
 * missing step yields an empty result.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import com.brabefen.taov.arcade.runtime.match.port.BodyMassLookup;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class SableBodyMassLookup implements BodyMassLookup {
    private final MinecraftServer server;

    public SableBodyMassLookup(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    /**
     * Only finite positive masses are returned: 12.5 gives 12.5, while 0, -1 or NaN give an empty
     * result.
     */
    @Override
    public OptionalDouble mass(String levelId, UUID bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
        ServerLevel level = level(levelId);
        if (level == null) {
            return OptionalDouble.empty();
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return OptionalDouble.empty();
        }
        SubLevel subLevel = container.getSubLevel(bodyId);
        if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
            return OptionalDouble.empty();
        }
        MassData massTracker = serverSubLevel.getMassTracker();
        if (massTracker == null) {
            return OptionalDouble.empty();
        }
        double mass = massTracker.getMass();
        return Double.isFinite(mass) && mass > 0.0D ? OptionalDouble.of(mass) : OptionalDouble.empty();
    }

    /**
     * A null id reaches tryParse as an empty string. An id that does not parse, or that names no
     * loaded dimension, gives null.
     */
    private ServerLevel level(String levelId) {
        ResourceLocation id = ResourceLocation.tryParse(levelId == null ? "" : levelId);
        if (id == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }
}
