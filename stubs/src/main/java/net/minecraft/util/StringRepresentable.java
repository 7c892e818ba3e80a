// Stand-in for Minecraft's StringRepresentable: a value with a lowercase serialized name.
package net.minecraft.util;

import java.util.Arrays;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec that writes an enum constant as its serialized name. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        E[] constants = values.get();
        return Codec.STRING.comapFlatMap(
                name -> Arrays.stream(constants).filter(value -> value.getSerializedName().equals(name)).findFirst()
                        .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown element name: " + name)),
                StringRepresentable::getSerializedName);
    }
}
