// Stand-in for Registrate's ItemBuilder: an item (here always a block's item) with its tags and model generator.
package com.tterrag.registrate.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.providers.RegistrateItemModelProvider;
import com.tterrag.registrate.util.entry.RegistryEntry;
import com.tterrag.registrate.util.nullness.NonNullBiConsumer;
import com.tterrag.registrate.util.nullness.NonNullFunction;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.NotNull;

public class ItemBuilder<T extends Item, P> {
    private final CreateRegistrate owner;
    private final P parent;
    private final String name;
    private final Supplier<? extends T> factory;
    private final List<TagKey<Item>> tags = new ArrayList<>();
    private NonNullBiConsumer<DataGenContext<Item, T>, RegistrateItemModelProvider> model;

    public ItemBuilder(CreateRegistrate owner, P parent, String name, Supplier<? extends T> factory) {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
        this.factory = factory;
    }

    @SafeVarargs
    public final ItemBuilder<T, P> tag(TagKey<Item>... keys) {
        // Kept for registerItem, whereas Registrate adds tags through an item tags data generator.
        tags.addAll(List.of(keys));
        return this;
    }

    public ItemBuilder<T, P> model(@NotNull NonNullBiConsumer<DataGenContext<Item, T>, RegistrateItemModelProvider> generator) {
        model = generator;
        return this;
    }

    public <R> R transform(@NotNull NonNullFunction<ItemBuilder<T, P>, R> func) {
        return func.apply(this);
    }

    /** Returns to the builder this item belongs to; the item is registered with it. */
    public P build() {
        return parent;
    }

    RegistryEntry<Item, T> register() {
        RegistryEntry<Item, T> entry = owner.registerItem(name, factory, tags);
        // Without model(), no item model is generated, whereas Registrate's builder starts with a
        // default generated one.
        if (model != null) {
            owner.addDataGenerator(ProviderType.ITEM_MODEL, prov -> model.accept(new DataGenContext<>(entry.get(), name), prov));
        }
        return entry;
    }
}
