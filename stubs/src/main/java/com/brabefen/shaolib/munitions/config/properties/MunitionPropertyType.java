// Stand-in for Shaolib Munitions' MunitionPropertyType: one munition property kind with its defaults, JSON parser and network codec.
package com.brabefen.shaolib.munitions.config.properties;

import com.google.gson.JsonObject;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record MunitionPropertyType<P extends MunitionProperties>(
        ResourceLocation id,
        Class<P> propertiesClass,
        Supplier<P> fallback,
        Parser parser,
        Writer writer,
        Function<RegistryFriendlyByteBuf, P> reader
) {
    /** Values present in json replace those of fallback; the rest are kept. */
    public P parse(JsonObject json, P fallback) {
        return propertiesClass.cast(parser.parse(json, fallback));
    }

    public void write(RegistryFriendlyByteBuf buffer, P properties) {
        writer.write(buffer, properties);
    }

    public P read(RegistryFriendlyByteBuf buffer) {
        return reader.apply(buffer);
    }

    public P defaults() {
        return fallback.get();
    }

    @FunctionalInterface
    public interface Parser {
        MunitionProperties parse(JsonObject json, MunitionProperties fallback);
    }

    @FunctionalInterface
    public interface Writer {
        void write(RegistryFriendlyByteBuf buffer, MunitionProperties properties);
    }
}
