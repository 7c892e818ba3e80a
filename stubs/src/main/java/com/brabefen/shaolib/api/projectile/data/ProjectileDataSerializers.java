// Stand-in for Shaolib's ProjectileDataSerializers: the value kinds projectile data can hold.
package com.brabefen.shaolib.api.projectile.data;

import net.minecraft.world.phys.Vec3;

public final class ProjectileDataSerializers {
    public static final Serializer<String> STRING = new Serializer<>("string", String.class);
    public static final Serializer<Integer> INT = new Serializer<>("int", Integer.class);
    public static final Serializer<Boolean> BOOLEAN = new Serializer<>("boolean", Boolean.class);
    public static final Serializer<Vec3> VEC3 = new Serializer<>("vec3", Vec3.class);

    private ProjectileDataSerializers() {
    }

    /** A value kind; values set under it are checked against valueType. */
    public record Serializer<T>(String name, Class<T> valueType) {
    }
}
