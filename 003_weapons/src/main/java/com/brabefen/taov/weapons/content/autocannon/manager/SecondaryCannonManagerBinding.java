/*
 * Records which physics body a manager item is bound to, as a dimension id plus the body's UUID,
 * with the codec that persists it on the item stack.
 */
package com.brabefen.taov.weapons.content.autocannon.manager;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record SecondaryCannonManagerBinding(@NotNull ResourceLocation dimension, @NotNull UUID seedBody) {
    /**
     * UUIDs are stored as strings and read back through UUID.fromString, so a malformed string
     * makes decoding throw.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    public static final Codec<SecondaryCannonManagerBinding> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("dimension").forGetter(SecondaryCannonManagerBinding::dimension),
            UUID_CODEC.fieldOf("seed_body").forGetter(SecondaryCannonManagerBinding::seedBody)
    ).apply(instance, SecondaryCannonManagerBinding::new));
}
