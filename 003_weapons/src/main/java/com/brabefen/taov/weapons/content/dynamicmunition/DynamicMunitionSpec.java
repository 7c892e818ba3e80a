/*
 * Pairs a template id with an NBT tag of override values, and defines the codec used for both NBT
 * and components. Decoding requires "template", and a missing "overrides" becomes a new empty tag.
 */
package com.brabefen.taov.weapons.content.dynamicmunition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record DynamicMunitionSpec(ResourceLocation template, CompoundTag overrides) {
    public static final Codec<DynamicMunitionSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ResourceLocation.CODEC.fieldOf("template").forGetter(DynamicMunitionSpec::template),
        CompoundTag.CODEC.optionalFieldOf("overrides", new CompoundTag()).forGetter(DynamicMunitionSpec::overrides)
    ).apply(instance, DynamicMunitionSpec::new));
}
