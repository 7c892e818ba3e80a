// Stand-in for Shaolib's ClientProjectileBehaviors: client visuals by projectile type, ticked for the live projectiles of the client's level.
package com.brabefen.shaolib.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * In this single-process host the client sees the server's projectiles directly: on each
 * ClientTickEvent.Post every live projectile of the client level's dimension gets a state (first
 * sight, with a reset motion sync) and a tick; projectiles gone since the last tick get onRemove.
 */
public final class ClientProjectileBehaviors {
    private static final Map<ResourceLocation, ClientProjectileBehavior<?>> BEHAVIORS = new LinkedHashMap<>();
    private static final Map<Long, Tracked<?>> TRACKED = new HashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tick());
    }

    private ClientProjectileBehaviors() {
    }

    public static synchronized void register(ProjectileType<?> type, ClientProjectileBehavior<?> behavior) {
        BEHAVIORS.put(type.id(), behavior);
    }

    public static synchronized Optional<ClientProjectileBehavior<?>> get(ResourceLocation typeId) {
        return Optional.ofNullable(BEHAVIORS.get(typeId));
    }

    private static synchronized void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        ClientProjectileContext context = new ClientProjectileContext(level);
        Map<Long, ProjectileInstance> live = new HashMap<>();
        for (ProjectileHandle<?> handle : ShaolibProjectiles.live()) {
            if (handle.level().dimension().equals(level.dimension()) && BEHAVIORS.containsKey(handle.type().id())) {
                live.put(handle.id(), handle.projectile());
            }
        }
        for (Iterator<Map.Entry<Long, Tracked<?>>> it = TRACKED.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Tracked<?>> entry = it.next();
            if (!live.containsKey(entry.getKey())) {
                entry.getValue().remove(context);
                it.remove();
            }
        }
        live.forEach((id, projectile) -> TRACKED.computeIfAbsent(id, key -> track(BEHAVIORS.get(projectile.typeId()), context, projectile))
                .tick(context));
    }

    private static <C> Tracked<C> track(ClientProjectileBehavior<C> behavior, ClientProjectileContext context, ProjectileInstance projectile) {
        Tracked<C> tracked = new Tracked<>(behavior, projectile, behavior.createState(context, projectile));
        behavior.onMotionSync(context, projectile, tracked.state, true);
        return tracked;
    }

    private record Tracked<C>(ClientProjectileBehavior<C> behavior, ProjectileInstance projectile, C state) {
        void tick(ClientProjectileContext context) {
            behavior.tick(context, projectile, state);
        }

        void remove(ClientProjectileContext context) {
            behavior.onRemove(context, projectile, state, "removed");
        }
    }
}
