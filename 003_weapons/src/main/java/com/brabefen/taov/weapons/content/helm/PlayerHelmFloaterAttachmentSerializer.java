/*
 * Converts the floater attachment to and from an NBT compound that holds a single int under one
 * key, through the shared INSTANCE.
 */
package com.brabefen.taov.weapons.content.helm;

import com.brabefen.synaxis.foundation.physics.attachment.PortableBodyAttachmentSerializer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class PlayerHelmFloaterAttachmentSerializer
        implements PortableBodyAttachmentSerializer<PlayerHelmFloaterAttachment> {
    public static final PlayerHelmFloaterAttachmentSerializer INSTANCE = new PlayerHelmFloaterAttachmentSerializer();

    private static final String FLOATER_COUNT_KEY = "floater_count";

    private PlayerHelmFloaterAttachmentSerializer() {
    }

    @Override
    public CompoundTag save(PlayerHelmFloaterAttachment value, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // A null attachment is saved as a count of 0.
        tag.putInt(FLOATER_COUNT_KEY, value == null ? 0 : value.floaterCount());
        return tag;
    }

    @Override
    public PlayerHelmFloaterAttachment load(CompoundTag tag, int version, HolderLookup.Provider registries) {
        PlayerHelmFloaterAttachment attachment = new PlayerHelmFloaterAttachment();
        if (tag != null) {
            // A negative stored value is raised to 0 by the setter.
            attachment.setFloaterCount(tag.getInt(FLOATER_COUNT_KEY));
        }
        return attachment;
    }
}
