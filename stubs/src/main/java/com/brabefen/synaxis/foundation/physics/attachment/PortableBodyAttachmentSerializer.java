// Stand-in for Synaxis' PortableBodyAttachmentSerializer: saves a body attachment to NBT and loads it back.
package com.brabefen.synaxis.foundation.physics.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface PortableBodyAttachmentSerializer<T> {
    CompoundTag save(T value, HolderLookup.Provider registries);

    T load(CompoundTag tag, int version, HolderLookup.Provider registries);

    default int version() {
        return 1;
    }
}
