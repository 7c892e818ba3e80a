// Stand-in for Registrate's BlockBuilder: gathers a block's properties, item, tags, lang and model generators, then registers it.
package com.tterrag.registrate.builders;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.providers.RegistrateBlockstateProvider;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.tterrag.registrate.util.nullness.NonNullBiConsumer;
import com.tterrag.registrate.util.nullness.NonNullBiFunction;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;
import com.tterrag.registrate.util.nullness.NonNullUnaryOperator;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

public class BlockBuilder<T extends Block, P> {
    private final CreateRegistrate owner;
    private final String name;
    private final NonNullFunction<BlockBehaviour.Properties, T> factory;
    private NonNullSupplier<BlockBehaviour.Properties> initialProperties = BlockBehaviour.Properties::of;
    private NonNullUnaryOperator<BlockBehaviour.Properties> properties = p -> p;
    private final List<TagKey<Block>> tags = new ArrayList<>();
    private NonNullBiConsumer<DataGenContext<Block, T>, RegistrateBlockstateProvider> blockstate;
    private String lang;
    private ItemBuilder<? extends Item, BlockBuilder<T, P>> item;

    public BlockBuilder(CreateRegistrate owner, String name, NonNullFunction<BlockBehaviour.Properties, T> factory) {
        this.owner = owner;
        this.name = name;
        this.factory = factory;
    }

    /** Starts from a full copy of the given block's properties. */
    public BlockBuilder<T, P> initialProperties(@NotNull NonNullSupplier<? extends Block> block) {
        initialProperties = () -> BlockBehaviour.Properties.ofFullCopy(block.get());
        return this;
    }

    public BlockBuilder<T, P> properties(@NotNull NonNullUnaryOperator<BlockBehaviour.Properties> func) {
        NonNullUnaryOperator<BlockBehaviour.Properties> previous = properties;
        properties = p -> func.apply(previous.apply(p));
        return this;
    }

    public <R> R transform(@NotNull NonNullFunction<BlockBuilder<T, P>, R> func) {
        return func.apply(this);
    }

    @SafeVarargs
    public final BlockBuilder<T, P> tag(TagKey<Block>... keys) {
        tags.addAll(List.of(keys));
        return this;
    }

    public BlockBuilder<T, P> blockstate(@NotNull NonNullBiConsumer<DataGenContext<Block, T>, RegistrateBlockstateProvider> generator) {
        blockstate = generator;
        return this;
    }

    public ItemBuilder<BlockItem, BlockBuilder<T, P>> item() {
        return item(BlockItem::new);
    }

    public <I extends Item> ItemBuilder<I, BlockBuilder<T, P>> item(@NotNull NonNullBiFunction<? super T, Item.Properties, ? extends I> factory) {
        ItemBuilder<I, BlockBuilder<T, P>> builder = new ItemBuilder<>(owner, this, name, () -> factory.apply(owner.<T>blockOf(name), new Item.Properties()));
        item = builder;
        return builder;
    }

    public BlockBuilder<T, P> lang(@NotNull String name) {
        lang = name;
        return this;
    }

    public BlockEntry<T> register() {
        BlockEntry<T> entry = owner.registerBlock(name, () -> factory.apply(properties.apply(initialProperties.get())), tags);
        // Registrate's block builder starts with a default blockstate, loot table and lang entry;
        // here only an explicit blockstate or lang call queues a generator, and no loot table is
        // made.
        if (blockstate != null) {
            owner.addDataGenerator(ProviderType.BLOCKSTATE, prov -> blockstate.accept(new DataGenContext<>(entry.get(), name), prov));
        }
        if (lang != null) {
            owner.addDataGenerator(ProviderType.LANG, prov -> prov.add("block." + owner.getModid() + "." + name, lang));
        }
        if (item != null) {
            item.register();
        }
        return entry;
    }
}
