// Stand-in for Shaolib's ProjectileHandle: the server's reference to one spawned projectile, its state and transient data.
package com.brabefen.shaolib.api.projectile;

import com.brabefen.shaolib.api.projectile.transientdata.ProjectileTransients;

import net.minecraft.server.level.ServerLevel;

public final class ProjectileHandle<S extends ProjectileServerState> {
    private final ServerLevel level;
    private final ProjectileType<S> type;
    private final ProjectileInstance projectile;
    private final S state;
    private boolean alive = true;

    ProjectileHandle(ServerLevel level, ProjectileType<S> type, ProjectileInstance projectile, S state) {
        this.level = level;
        this.type = type;
        this.projectile = projectile;
        this.state = state;
    }

    public long id() {
        return projectile.id();
    }

    public ProjectileType<S> type() {
        return type;
    }

    public ServerLevel level() {
        return level;
    }

    public ProjectileInstance projectile() {
        return projectile;
    }

    public S state() {
        return state;
    }

    public boolean alive() {
        return alive;
    }

    public ProjectileTransients.Store transientStore() {
        return ProjectileTransients.store(id());
    }

    /** Client and server share the projectile in one process, so there is nothing to send. */
    public void requestDataSync() {
    }

    /** Takes the projectile out of the level; its transient data is dropped. */
    public void remove(String reason) {
        if (alive) {
            alive = false;
            ShaolibProjectiles.removed(this, reason);
        }
    }
}
