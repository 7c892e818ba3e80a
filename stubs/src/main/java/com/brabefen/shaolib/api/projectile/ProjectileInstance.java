// Stand-in for Shaolib's ProjectileInstance: one projectile's kinematics, age and typed data, shared by server and client views.
package com.brabefen.shaolib.api.projectile;

import com.brabefen.shaolib.api.projectile.data.ProjectileDataAccessor;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

public final class ProjectileInstance {
    private static final AtomicLong NEXT_ID = new AtomicLong(1L);

    private final long id = NEXT_ID.getAndIncrement();
    private final ResourceLocation typeId;
    private final ProjectileDataSchema schema;
    private final Map<ProjectileDataAccessor<?>, Object> data = new HashMap<>();
    private Vec3 position;
    private Vec3 velocity;
    private Vec3 angularVelocity = Vec3.ZERO;
    private @Nullable Quaterniond orientation;
    private int ageTicks;
    private boolean embedded;

    ProjectileInstance(ResourceLocation typeId, ProjectileDataSchema schema, Vec3 position, Vec3 velocity) {
        this.typeId = typeId;
        this.schema = schema;
        this.position = position;
        this.velocity = velocity;
    }

    public long id() {
        return id;
    }

    public ResourceLocation typeId() {
        return typeId;
    }

    public ProjectileDataSchema schema() {
        return schema;
    }

    /** The stored value, or the accessor's default while none was set. */
    public <T> T get(ProjectileDataAccessor<T> accessor) {
        return accessor.serializer().valueType().cast(data.getOrDefault(accessor, accessor.defaultValue()));
    }

    public <T> void set(ProjectileDataAccessor<T> accessor, T value) {
        data.put(accessor, accessor.serializer().valueType().cast(value));
    }

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 velocity() {
        return velocity;
    }

    public void setVelocity(Vec3 velocity) {
        this.velocity = velocity;
    }

    public Vec3 angularVelocity() {
        return angularVelocity;
    }

    public void setAngularVelocity(Vec3 angularVelocity) {
        this.angularVelocity = angularVelocity;
    }

    /** Empty until a spawn initializer or behaviour sets one. */
    public Optional<Quaterniond> orientation() {
        return Optional.ofNullable(orientation).map(Quaterniond::new);
    }

    public void setOrientation(Quaterniond orientation) {
        this.orientation = new Quaterniond(orientation);
    }

    public int ageTicks() {
        return ageTicks;
    }

    void age() {
        ageTicks++;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }
}
