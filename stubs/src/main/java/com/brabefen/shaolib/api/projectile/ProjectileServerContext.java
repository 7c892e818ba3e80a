// Stand-in for Shaolib's ProjectileServerContext: the level and handle a server-side projectile callback runs with.
package com.brabefen.shaolib.api.projectile;

import net.minecraft.server.level.ServerLevel;

public record ProjectileServerContext<S extends ProjectileServerState>(ServerLevel level, ProjectileHandle<S> handle) {
    public ProjectileInstance projectile() {
        return handle.projectile();
    }

    public S state() {
        return handle.state();
    }
}
