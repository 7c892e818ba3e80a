// Stand-in for Shaolib's ProjectileDataAccessor: the key of one typed value in a projectile's data (identity-compared).
package com.brabefen.shaolib.api.projectile.data;

public final class ProjectileDataAccessor<T> {
    private final String name;
    private final ProjectileDataSerializers.Serializer<T> serializer;
    private final T defaultValue;
    private final ProjectileSyncPolicy syncPolicy;

    ProjectileDataAccessor(String name, ProjectileDataSerializers.Serializer<T> serializer, T defaultValue, ProjectileSyncPolicy syncPolicy) {
        this.name = name;
        this.serializer = serializer;
        this.defaultValue = defaultValue;
        this.syncPolicy = syncPolicy;
    }

    public String name() {
        return name;
    }

    public ProjectileDataSerializers.Serializer<T> serializer() {
        return serializer;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public ProjectileSyncPolicy syncPolicy() {
        return syncPolicy;
    }

    @Override
    public String toString() {
        return name;
    }
}
