// Stand-in for Shaolib's ShaolibProjectiles: the projectile type registry and the server's live projectiles, moved each server tick.
package com.brabefen.shaolib.api.projectile;

import com.brabefen.shaolib.api.block.BlockBodyResolverServices;
import com.brabefen.shaolib.api.projectile.transientdata.ProjectileTransients;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Live projectiles are kept here by id (not as entities) and advanced on every ServerTickEvent.Post:
 * age, lifetime, type behaviour, motion model, then a block trace over the move (world blocks and
 * body blocks, passing through the state's ignored bodies).
 */
public final class ShaolibProjectiles {
    private static final Map<ResourceLocation, ProjectileType<?>> TYPES = new LinkedHashMap<>();
    private static final Map<Long, ProjectileHandle<?>> LIVE = new LinkedHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> tick());
    }

    private ShaolibProjectiles() {
    }

    public static synchronized <S extends ProjectileServerState> @NotNull ProjectileType<S> register(@NotNull ProjectileType<S> type) {
        TYPES.put(type.id(), type);
        return type;
    }

    public static synchronized Optional<ProjectileType<?>> type(ResourceLocation id) {
        return Optional.ofNullable(TYPES.get(id));
    }

    /** Creates the projectile, runs the initializer and adds it to the live set of the level. */
    public static <S extends ProjectileServerState> @NotNull ProjectileHandle<S> spawn(
            @NotNull ServerLevel level,
            @NotNull ProjectileType<S> type,
            @NotNull Vec3 position,
            @NotNull Vec3 velocity,
            @NotNull ProjectileSpawnInitializer<S> initializer
    ) {
        ProjectileInstance instance = new ProjectileInstance(type.id(), type.schema(), position, velocity);
        initializer.initialize(instance);
        ProjectileHandle<S> handle = new ProjectileHandle<>(level, type, instance, type.createState(instance, level));
        synchronized (ShaolibProjectiles.class) {
            LIVE.put(instance.id(), handle);
        }
        initializer.initialize(handle);
        return handle;
    }

    public static synchronized Optional<ProjectileHandle<?>> find(long id) {
        return Optional.ofNullable(LIVE.get(id));
    }

    public static synchronized List<ProjectileHandle<?>> live() {
        return List.copyOf(LIVE.values());
    }

    static synchronized void removed(ProjectileHandle<?> handle, String reason) {
        LIVE.remove(handle.id());
        ProjectileTransients.clear(handle.id());
    }

    private static void tick() {
        List<ProjectileHandle<?>> handles;
        synchronized (ShaolibProjectiles.class) {
            handles = new ArrayList<>(LIVE.values());
        }
        handles.forEach(ShaolibProjectiles::tick);
    }

    private static <S extends ProjectileServerState> void tick(ProjectileHandle<S> handle) {
        ProjectileInstance projectile = handle.projectile();
        ProjectileServerContext<S> context = new ProjectileServerContext<>(handle.level(), handle);
        projectile.age();
        int lifetime = handle.type().maxLifetimeTicks();
        Vec3 from = projectile.position();
        if (lifetime > 0 && projectile.ageTicks() > lifetime) {
            handle.remove("lifetime");
            return;
        }
        if (!handle.level().hasChunk((int) Math.floor(from.x) >> 4, (int) Math.floor(from.z) >> 4)) {
            handle.remove("unloaded_chunk");
            return;
        }
        handle.type().behavior().tick(context);
        if (!handle.alive() || projectile.isEmbedded()) {
            return;
        }
        handle.type().motionModel().step(projectile, handle.state());
        Vec3 to = from.add(projectile.velocity());
        RaycastOptions options = RaycastOptions.builder()
                .targetMode(RaycastTargetMode.WORLD_AND_BODY)
                .bodyResolver(BlockBodyResolverServices.get())
                .ignoreBodies(handle.state().raycastIgnoredBodies())
                .build();
        ShaolibBlockHitResult hit = ShaolibRaycasts.raycast(handle.level(), from, to, options);
        if (hit.shaolibType() == ShaolibHitResultType.HIT && !handle.type().behavior().onBlockHit(context, hit)) {
            return;
        }
        if (handle.alive()) {
            projectile.setPosition(to);
        }
    }
}
