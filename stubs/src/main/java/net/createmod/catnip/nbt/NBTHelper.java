// Stand-in for Catnip's NBTHelper: enum values stored in tags by name.
package net.createmod.catnip.nbt;

import net.minecraft.nbt.CompoundTag;

public final class NBTHelper {
    private NBTHelper() {
    }

    public static <T extends Enum<?>> void writeEnum(CompoundTag tag, String key, T value) {
        tag.putString(key, value.name());
    }

    /** The named constant, or the first one when the tag has no valid name. */
    public static <T extends Enum<T>> T readEnum(CompoundTag tag, String key, Class<T> enumClass) {
        T[] values = enumClass.getEnumConstants();
        for (T value : values) {
            if (value.name().equals(tag.getString(key))) {
                return value;
            }
        }
        return values[0];
    }
}
