// Stand-in for Shaolib's ProjectileDataSchema: the ordered set of data keys a projectile type carries.
package com.brabefen.shaolib.api.projectile.data;

import java.util.ArrayList;
import java.util.List;

public final class ProjectileDataSchema {
    public static final ProjectileDataSchema EMPTY = new ProjectileDataSchema(List.of());

    private final List<ProjectileDataAccessor<?>> accessors;

    private ProjectileDataSchema(List<ProjectileDataAccessor<?>> accessors) {
        this.accessors = List.copyOf(accessors);
    }

    public static Builder builder() {
        return EMPTY.extend();
    }

    /** A builder that starts with this schema's keys. */
    public Builder extend() {
        return new Builder(accessors);
    }

    public List<ProjectileDataAccessor<?>> accessors() {
        return accessors;
    }

    public static final class Builder {
        private final List<ProjectileDataAccessor<?>> accessors;

        private Builder(List<ProjectileDataAccessor<?>> accessors) {
            this.accessors = new ArrayList<>(accessors);
        }

        public <T> ProjectileDataAccessor<T> define(
                String name, ProjectileDataSerializers.Serializer<T> serializer, T defaultValue, ProjectileSyncPolicy syncPolicy) {
            ProjectileDataAccessor<T> accessor = new ProjectileDataAccessor<>(name, serializer, defaultValue, syncPolicy);
            accessors.add(accessor);
            return accessor;
        }

        public ProjectileDataSchema build() {
            return new ProjectileDataSchema(accessors);
        }
    }
}
