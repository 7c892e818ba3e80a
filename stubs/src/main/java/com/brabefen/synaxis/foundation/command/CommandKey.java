// Stand-in for Synaxis' CommandKey: names a command a player can send to a block entity, with its payload codec.
package com.brabefen.synaxis.foundation.command;

import com.brabefen.synaxis.foundation.state.StateKey;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record CommandKey<T>(ResourceLocation id, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> payloadCodec) {
    public static <T> CommandKey<T> of(ResourceLocation id, StreamCodec<? super RegistryFriendlyByteBuf, T> payloadCodec) {
        return new CommandKey<>(id, payloadCodec);
    }

    /** A command whose payload is a value of the state key. */
    public static <T> CommandKey<T> fromState(ResourceLocation id, StateKey<T> stateKey) {
        return new CommandKey<>(id, stateKey.streamCodec());
    }
}
