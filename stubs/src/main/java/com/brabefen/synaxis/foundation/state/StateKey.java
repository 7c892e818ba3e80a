// Stand-in for Synaxis' StateKey: names one piece of block-entity state, with its codec and fallback value.
package com.brabefen.synaxis.foundation.state;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The codec saves the value to NBT; the stream codec, when given, is kept for callers that send it. */
public record StateKey<T>(
    ResourceLocation id,
    Codec<T> codec,
    @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec,
    T fallback
) {
    private static final Codec<Boolean> BOOL = Codec.INT.xmap(value -> value != 0, value -> value ? 1 : 0);
    private static final Codec<Float> FLOAT = Codec.DOUBLE.xmap(Double::floatValue, Float::doubleValue);

    /** The codec the value is saved with. */
    public Codec<T> persistentCodec() {
        return codec;
    }

    public static <T> StateKey<T> of(ResourceLocation id, Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec, T fallback) {
        return new StateKey<>(id, codec, streamCodec, fallback);
    }

    public static <T> StateKey<T> codec(ResourceLocation id, Codec<T> codec, T fallback) {
        return new StateKey<>(id, codec, null, fallback);
    }

    public static StateKey<String> string(ResourceLocation id, String fallback) {
        return codec(id, Codec.STRING, fallback);
    }

    public static StateKey<Double> doubleKey(ResourceLocation id, double fallback) {
        return codec(id, Codec.DOUBLE, fallback);
    }

    public static StateKey<Float> floatKey(ResourceLocation id, float fallback) {
        return codec(id, FLOAT, fallback);
    }

    public static StateKey<Integer> integer(ResourceLocation id, int fallback) {
        return codec(id, Codec.INT, fallback);
    }

    public static StateKey<Boolean> bool(ResourceLocation id, boolean fallback) {
        return codec(id, BOOL, fallback);
    }

    public static StateKey<BlockPos> blockPos(ResourceLocation id, BlockPos fallback) {
        return codec(id, BlockPos.CODEC, fallback);
    }
}
