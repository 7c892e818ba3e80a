// Stand-in for Synaxis' SynaxisCodecs: shared codecs for state and command payloads.
package com.brabefen.synaxis.foundation.state;

import com.brabefen.synaxis.foundation.ui.Unit;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class SynaxisCodecs {
    /** Unit payloads carry no bytes. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Unit> UNIT = StreamCodec.unit(Unit.INSTANCE);

    /** A compound tag as its SNBT text. */
    public static final Codec<CompoundTag> COMPOUND_TAG_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(TagParser.parseTag(text));
        } catch (CommandSyntaxException exception) {
            return DataResult.error(exception::getMessage);
        }
    }, CompoundTag::toString);

    /** A compound tag in binary NBT. */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
        (buffer, tag) -> {
            try {
                NbtIo.write(tag, new ByteBufOutputStream(buffer));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        },
        buffer -> {
            try {
                return NbtIo.read(new ByteBufInputStream(buffer), NbtAccounter.unlimitedHeap());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    );

    private SynaxisCodecs() {
    }
}
