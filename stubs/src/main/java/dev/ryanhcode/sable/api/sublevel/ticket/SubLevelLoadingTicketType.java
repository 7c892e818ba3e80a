// Stand-in for Sable's SubLevelLoadingTicketType: a named kind of force-load ticket whose keys have a codec.
package dev.ryanhcode.sable.api.sublevel.ticket;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

public record SubLevelLoadingTicketType<T>(ResourceLocation id, Codec<T> keyCodec) {
    public static <T> SubLevelLoadingTicketType<T> create(ResourceLocation id, Codec<T> keyCodec) {
        return new SubLevelLoadingTicketType<>(id, keyCodec);
    }
}
