// Stand-in for Shaolib's ProjectileSpawnInitializer: callbacks run on a new projectile before it joins the level.
package com.brabefen.shaolib.api.projectile;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public final class ProjectileSpawnInitializer<S extends ProjectileServerState> {
    private final Consumer<ProjectileInstance> instanceInitializer;
    private final Consumer<ProjectileHandle<S>> handleInitializer;

    private ProjectileSpawnInitializer(Consumer<ProjectileInstance> instanceInitializer, Consumer<ProjectileHandle<S>> handleInitializer) {
        this.instanceInitializer = instanceInitializer;
        this.handleInitializer = handleInitializer;
    }

    /** The instance callback runs first (position, data), then the handle callback (server state). */
    public static <S extends ProjectileServerState> @NotNull ProjectileSpawnInitializer<S> both(
            @NotNull Consumer<ProjectileInstance> instance, @NotNull Consumer<ProjectileHandle<S>> handle) {
        return new ProjectileSpawnInitializer<>(instance, handle);
    }

    public static <S extends ProjectileServerState> @NotNull ProjectileSpawnInitializer<S> instance(@NotNull Consumer<ProjectileInstance> instance) {
        return new ProjectileSpawnInitializer<>(instance, handle -> {
        });
    }

    void initialize(ProjectileInstance instance) {
        instanceInitializer.accept(instance);
    }

    void initialize(ProjectileHandle<S> handle) {
        handleInitializer.accept(handle);
    }
}
