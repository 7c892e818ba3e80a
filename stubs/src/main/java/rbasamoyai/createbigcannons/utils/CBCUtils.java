// Stand-in for CBC's CBCUtils: reads the data components a structure block tag saved under "components" (component id -> encoded value).
package rbasamoyai.createbigcannons.utils;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class CBCUtils {
    private CBCUtils() {
    }

    public static DataComponentMap readComponentsFromStructureTag(CompoundTag tag, HolderLookup.Provider registries) {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        CompoundTag components = tag.getCompound("components");
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        for (String key : components.getAllKeys()) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.tryParse(key));
            if (type != null && type.codec() != null) {
                decodeInto(builder, type, ops, components.get(key));
            }
        }
        return builder.build();
    }

    private static <T> void decodeInto(DataComponentMap.Builder builder, DataComponentType<T> type, DynamicOps<Tag> ops, Tag value) {
        type.codec().parse(ops, value).result().ifPresent(decoded -> builder.set(type, decoded));
    }
}
