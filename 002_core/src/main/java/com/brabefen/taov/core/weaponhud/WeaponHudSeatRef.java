/*
 * Identifies one seat block by its dimension key and block position. It has a map codec for saved
 * data and a stream codec for the network. Both codecs carry the dimension as a plain id and
 * rebuild the key under the dimension registry when reading.
 */
package com.brabefen.taov.core.weaponhud;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public record WeaponHudSeatRef(
        @NotNull ResourceKey<Level> dimension,
        @NotNull BlockPos pos
) {
    public static final Codec<WeaponHudSeatRef> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("dimension").forGetter(value -> value.dimension().location()),
            BlockPos.CODEC.fieldOf("pos").forGetter(WeaponHudSeatRef::pos)
    ).apply(instance, (dimension, pos) -> new WeaponHudSeatRef(ResourceKey.create(Registries.DIMENSION, dimension), pos)));

    public static final StreamCodec<RegistryFriendlyByteBuf, WeaponHudSeatRef> STREAM_CODEC = StreamCodec.ofMember(
            WeaponHudSeatRef::write,
            WeaponHudSeatRef::read
    );

    @NotNull
    public static WeaponHudSeatRef of(@NotNull Level level, @NotNull BlockPos pos) {
        // Takes an immutable copy of the position, so a mutable position the caller reuses cannot
        // change the stored reference or its equality.
        return new WeaponHudSeatRef(level.dimension(), pos.immutable());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(dimension.location());
        buffer.writeBlockPos(pos);
    }

    @NotNull
    private static WeaponHudSeatRef read(RegistryFriendlyByteBuf buffer) {
        // Reads the id and then the position, matching the order write uses.
        ResourceLocation dimension = buffer.readResourceLocation();
        return new WeaponHudSeatRef(ResourceKey.create(Registries.DIMENSION, dimension), buffer.readBlockPos());
    }
}
