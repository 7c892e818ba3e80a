// Stand-in for Shaolib's ClientProjectileBehavior: client-side visuals of one projectile type, with a per-projectile state.
package com.brabefen.shaolib.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;

public interface ClientProjectileBehavior<C> {
    C createState(ClientProjectileContext context, ProjectileInstance projectile);

    default void tick(ClientProjectileContext context, ProjectileInstance projectile, C state) {
    }

    default void render(ClientProjectileRenderContext context, ProjectileInstance projectile, C state) {
    }

    /** reset is true when the projectile jumped rather than moved (teleport, first sync). */
    default void onMotionSync(ClientProjectileContext context, ProjectileInstance projectile, C state, boolean reset) {
    }

    default void onRemove(ClientProjectileContext context, ProjectileInstance projectile, C state, String reason) {
    }
}
