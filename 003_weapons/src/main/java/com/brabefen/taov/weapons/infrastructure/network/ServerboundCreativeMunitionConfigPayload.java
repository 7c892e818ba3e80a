/*
 * Sends a creative munition configuration chosen on the client to the server, together with the
 * hand holding the item. The compact constructor replaces a null hand with the main hand and a
 * null spec with CreativeMunitionSpec.DEFAULT. read goes through that constructor too. Fields go
 * out as hand, category, munition type, fuze type and tracer flag, then the fuze config, which
 * encodes itself.
 */
package com.brabefen.taov.weapons.infrastructure.network;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionCategory;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionFuzeConfig;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionFuzeType;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

import org.jetbrains.annotations.NotNull;

public record ServerboundCreativeMunitionConfigPayload(
        InteractionHand hand,
        CreativeMunitionSpec spec
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerboundCreativeMunitionConfigPayload> TYPE =
            new CustomPacketPayload.Type<>(TaovWeapons.id("creative_munition/config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCreativeMunitionConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write((RegistryFriendlyByteBuf) buf),
                    buf -> read((RegistryFriendlyByteBuf) buf)
            );

    public ServerboundCreativeMunitionConfigPayload {
        hand = hand == null ? InteractionHand.MAIN_HAND : hand;
        spec = spec == null ? CreativeMunitionSpec.DEFAULT : spec;
    }

    private void write(@NotNull RegistryFriendlyByteBuf buf) {
        // Each enum is written as its ordinal, so reordering constants in any of these enums
        // changes how the server decodes them.
        buf.writeEnum(hand);
        buf.writeEnum(spec.category());
        buf.writeEnum(spec.munitionType());
        buf.writeEnum(spec.fuzeType());
        buf.writeBoolean(spec.tracer());
        // The fuze config comes last and writes its own layout. CreativeMunitionFuzeConfig.read
        // must consume exactly the bytes this writes, or the packet is misread.
        spec.fuzeConfig().write(buf);
    }

    private static @NotNull ServerboundCreativeMunitionConfigPayload read(@NotNull RegistryFriendlyByteBuf buf) {
        return new ServerboundCreativeMunitionConfigPayload(
                buf.readEnum(InteractionHand.class),
                new CreativeMunitionSpec(
                        buf.readEnum(CreativeMunitionCategory.class),
                        buf.readEnum(CreativeMunitionType.class),
                        buf.readEnum(CreativeMunitionFuzeType.class),
                        buf.readBoolean(),
                        CreativeMunitionFuzeConfig.read(buf)
                )
        );
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
