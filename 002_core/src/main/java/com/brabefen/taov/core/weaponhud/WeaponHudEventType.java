/*
 * Pairs an event type's id with the stream codec that writes and reads events of that type.
 */
package com.brabefen.taov.core.weaponhud;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record WeaponHudEventType<E extends WeaponHudEvent>(
        @NotNull ResourceLocation id,
        @NotNull StreamCodec<RegistryFriendlyByteBuf, E> streamCodec
) {
}
