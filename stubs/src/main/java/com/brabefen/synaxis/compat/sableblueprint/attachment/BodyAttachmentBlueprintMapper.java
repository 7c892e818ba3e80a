// Stand-in for Synaxis' BodyAttachmentBlueprintMapper: copies a body attachment when a blueprint of the body is placed.
package com.brabefen.synaxis.compat.sableblueprint.attachment;

import com.brabefen.synaxis.foundation.physics.attachment.PortableBodyAttachmentSerializer;

import net.minecraft.core.HolderLookup;

@FunctionalInterface
public interface BodyAttachmentBlueprintMapper<T> {
    T copy(T value, HolderLookup.Provider registries);

    /** Copies through the serializer: saved, then loaded again. */
    static <T> BodyAttachmentBlueprintMapper<T> rawClone(PortableBodyAttachmentSerializer<T> serializer) {
        return (value, registries) -> serializer.load(serializer.save(value, registries), serializer.version(), registries);
    }
}
