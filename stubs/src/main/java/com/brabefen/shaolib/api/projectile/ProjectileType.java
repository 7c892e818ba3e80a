// Stand-in for Shaolib's ProjectileType: how one kind of projectile is created, moved, synced and what it does on impact.
package com.brabefen.shaolib.api.projectile;

import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;

import java.util.function.BiFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class ProjectileType<S extends ProjectileServerState> {
    private final Builder<S> settings;

    private ProjectileType(Builder<S> settings) {
        this.settings = settings;
    }

    public static <S extends ProjectileServerState> Builder<S> builder(
            ResourceLocation id, BiFunction<ProjectileInstance, ServerLevel, S> stateFactory) {
        return new Builder<>(id, stateFactory);
    }

    public ResourceLocation id() {
        return settings.id;
    }

    public ProjectileDataSchema schema() {
        return settings.schema;
    }

    public MotionModel motionModel() {
        return settings.motionModel;
    }

    public boolean orientationSync() {
        return settings.orientationSync;
    }

    public Behavior<? super S> behavior() {
        return settings.behavior;
    }

    public StateSerializer<? super S> serializer() {
        return settings.serializer;
    }

    public int syncIntervalTicks() {
        return settings.syncIntervalTicks;
    }

    /** Zero or less means no limit. */
    public int maxLifetimeTicks() {
        return settings.maxLifetimeTicks;
    }

    S createState(ProjectileInstance projectile, ServerLevel level) {
        return settings.stateFactory.apply(projectile, level);
    }

    @Override
    public String toString() {
        return settings.id.toString();
    }

    /** Changes the velocity once per tick before the projectile moves. */
    @FunctionalInterface
    public interface MotionModel {
        MotionModel NONE = (projectile, state) -> {
        };

        void step(ProjectileInstance projectile, ProjectileServerState state);
    }

    /** Server-side reactions of a projectile type. */
    public interface Behavior<S extends ProjectileServerState> {
        Behavior<ProjectileServerState> REMOVE_ON_HIT = new Behavior<>() {
        };

        /** Runs each tick before the move; the handle may be removed here. */
        default void tick(ProjectileServerContext<? extends S> context) {
        }

        /** The move hit a block; true lets the projectile go on to the end of its move. */
        default boolean onBlockHit(ProjectileServerContext<? extends S> context, ShaolibBlockHitResult hit) {
            context.handle().remove("block_hit");
            return false;
        }
    }

    /** Saves and loads the server state with the projectile. */
    public interface StateSerializer<S extends ProjectileServerState> {
        CompoundTag save(S state);

        void load(S state, CompoundTag tag);
    }

    public static final class Builder<S extends ProjectileServerState> {
        private final ResourceLocation id;
        private final BiFunction<ProjectileInstance, ServerLevel, S> stateFactory;
        private ProjectileDataSchema schema = ProjectileDataSchema.EMPTY;
        private MotionModel motionModel = MotionModel.NONE;
        private boolean orientationSync;
        private Behavior<? super S> behavior = Behavior.REMOVE_ON_HIT;
        private StateSerializer<? super S> serializer;
        private int syncIntervalTicks = 1;
        private int maxLifetimeTicks;

        private Builder(ResourceLocation id, BiFunction<ProjectileInstance, ServerLevel, S> stateFactory) {
            this.id = id;
            this.stateFactory = stateFactory;
        }

        public Builder<S> schema(ProjectileDataSchema schema) {
            this.schema = schema;
            return this;
        }

        public Builder<S> motionModel(MotionModel motionModel) {
            this.motionModel = motionModel;
            return this;
        }

        public Builder<S> orientationSync(boolean orientationSync) {
            this.orientationSync = orientationSync;
            return this;
        }

        public Builder<S> behavior(Behavior<? super S> behavior) {
            this.behavior = behavior;
            return this;
        }

        public Builder<S> serializer(StateSerializer<? super S> serializer) {
            this.serializer = serializer;
            return this;
        }

        public Builder<S> syncIntervalTicks(int syncIntervalTicks) {
            this.syncIntervalTicks = syncIntervalTicks;
            return this;
        }

        public Builder<S> maxLifetimeTicks(int maxLifetimeTicks) {
            this.maxLifetimeTicks = maxLifetimeTicks;
            return this;
        }

        public ProjectileType<S> build() {
            return new ProjectileType<>(this);
        }
    }
}
