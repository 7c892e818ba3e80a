// Stand-in for Synaxis' BodyAttachmentType: a kind of per-body data object, made by its factory.
package com.brabefen.synaxis.foundation.physics.attachment;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A transient attachment lives only as long as its body stays loaded and is never saved. */
public record BodyAttachmentType<T>(ResourceLocation id, Class<T> valueType, boolean transientLifetime, Supplier<T> factory) {
    public static <T> Builder<T> builder(ResourceLocation id, Class<T> valueType) {
        return new Builder<>(id, valueType);
    }

    public static final class Builder<T> {
        private final ResourceLocation id;
        private final Class<T> valueType;
        private boolean transientLifetime;
        private Supplier<T> factory;

        private Builder(ResourceLocation id, Class<T> valueType) {
            this.id = id;
            this.valueType = valueType;
        }

        public Builder<T> transientLifetime() {
            transientLifetime = true;
            return this;
        }

        /** Saved with the body (through the serializer bound to the type). */
        public Builder<T> persistentLifetime() {
            transientLifetime = false;
            return this;
        }

        public Builder<T> factory(Supplier<T> factory) {
            this.factory = factory;
            return this;
        }

        public BodyAttachmentType<T> build() {
            return new BodyAttachmentType<>(id, valueType, transientLifetime, Objects.requireNonNull(factory, "factory"));
        }
    }
}
