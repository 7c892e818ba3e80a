/*
 * Carries the identity of one weapon HUD source over the network: an instance UUID, the dimension
 * id and position of its block, its executor id and its priority. Only a stream codec is defined
 * here, with no map codec for saved data.
 */
package com.brabefen.taov.core.weaponhud;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record WeaponHudSourceRef(
        @NotNull UUID instanceId,
        @NotNull ResourceLocation dimension,
        @NotNull BlockPos pos,
        @NotNull ResourceLocation executorId,
        int priority
) {
    public static final StreamCodec<RegistryFriendlyByteBuf, WeaponHudSourceRef> STREAM_CODEC = StreamCodec.ofMember(
            WeaponHudSourceRef::write,
            WeaponHudSourceRef::read
    );

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(instanceId);
        buffer.writeResourceLocation(dimension);
        buffer.writeBlockPos(pos);
        buffer.writeResourceLocation(executorId);
        // Fields are written and read in the same fixed order. Priority is a var-int, so negative
        // values take five bytes.
        buffer.writeVarInt(priority);
    }

    @NotNull
    private static WeaponHudSourceRef read(RegistryFriendlyByteBuf buffer) {
        return new WeaponHudSourceRef(
                buffer.readUUID(),
                buffer.readResourceLocation(),
                buffer.readBlockPos(),
                buffer.readResourceLocation(),
                buffer.readVarInt()
        );
    }
}
