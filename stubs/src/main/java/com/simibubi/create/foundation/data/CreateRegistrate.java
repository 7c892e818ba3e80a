// Stand-in for Create's CreateRegistrate: a mod's blocks, items and block entity types queued on DeferredRegisters, plus data generators and renderers.
package com.simibubi.create.foundation.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.tterrag.registrate.builders.BlockBuilder;
import com.tterrag.registrate.builders.BlockEntityBuilder;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.util.entry.BlockEntityEntry;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.tterrag.registrate.util.entry.RegistryEntry;
import com.tterrag.registrate.util.nullness.NonNullConsumer;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.NotNull;

/**
 * Entries go into the registries when the start posts RegisterEvent on the bus given to
 * registerEventListeners (see DeferredRegister). The host has no data run, so data generators are
 * not kept.
 */
public class CreateRegistrate {
    private final String modid;
    private final DeferredRegister<Block> blocks;
    private final DeferredRegister<Item> items;
    private final DeferredRegister<BlockEntityType<?>> blockEntityTypes;
    private final List<Consumer<EntityRenderersEvent.RegisterRenderers>> renderers = new ArrayList<>();
    private final Map<TagKey<?>, List<Object>> tagMembers = new LinkedHashMap<>();

    protected CreateRegistrate(String modid) {
        this.modid = modid;
        this.blocks = DeferredRegister.create(Registries.BLOCK, modid);
        this.items = DeferredRegister.create(Registries.ITEM, modid);
        this.blockEntityTypes = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, modid);
    }

    public static CreateRegistrate create(@NotNull String modid) {
        return new CreateRegistrate(modid);
    }

    public String getModid() {
        return modid;
    }

    public <T extends Block> BlockBuilder<T, CreateRegistrate> block(@NotNull String name, @NotNull NonNullFunction<BlockBehaviour.Properties, T> factory) {
        return new BlockBuilder<>(this, name, factory);
    }

    public <T extends BlockEntity> BlockEntityBuilder<T, CreateRegistrate> blockEntity(@NotNull String name, @NotNull BlockEntityBuilder.BlockEntityFactory<T> factory) {
        return new BlockEntityBuilder<>(this, name, factory);
    }

    public <T> CreateRegistrate addDataGenerator(@NotNull ProviderType<T> type, @NotNull NonNullConsumer<? super T> generator) {
        return this;
    }

    /** The tab is not kept: nothing lists a creative tab's contents here. */
    public CreateRegistrate setCreativeTab(@NotNull Supplier<? extends CreativeModeTab> tab) {
        return this;
    }

    public CreateRegistrate registerEventListeners(@NotNull IEventBus bus) {
        blocks.register(bus);
        items.register(bus);
        blockEntityTypes.register(bus);
        bus.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> renderers.forEach(r -> r.accept(event)));
        return this;
    }

    public <T extends Block> BlockEntry<T> registerBlock(String name, Supplier<T> factory, List<TagKey<Block>> tags) {
        return new BlockEntry<>(blocks.register(name, () -> tagged(BuiltInRegistries.BLOCK, tags, factory.get())));
    }

    public <T extends Item> RegistryEntry<Item, T> registerItem(String name, Supplier<? extends T> factory, List<TagKey<Item>> tags) {
        return new RegistryEntry<>(items.register(name, () -> tagged(BuiltInRegistries.ITEM, tags, factory.get())));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityEntry<T> registerBlockEntity(
            String name,
            BlockEntityBuilder.BlockEntityFactory<T> factory,
            List<NonNullSupplier<? extends Block>> validBlocks,
            NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> renderer) {
        BlockEntityEntry<T> entry = new BlockEntityEntry<>(blockEntityTypes.register(name, () -> {
            Set<Block> blocks = validBlocks.stream().map(Supplier::get).collect(Collectors.toSet());
            List<BlockEntityType<T>> self = new ArrayList<>(1);
            self.add(new BlockEntityType<>((pos, state) -> factory.create(self.getFirst(), pos, state), blocks));
            return self.getFirst();
        }));
        if (renderer != null) {
            renderers.add(event -> event.registerBlockEntityRenderer(entry.get(),
                    context -> (BlockEntityRenderer<T>) renderer.get().apply(context)));
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    public <T extends Block> T blockOf(String name) {
        return (T) BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(modid, name));
    }

    /** Adds the value to each tag; the registry's tag keeps every value this registrate put there. */
    private <V, T extends V> T tagged(Registry<V> registry, List<TagKey<V>> tags, T value) {
        for (TagKey<V> tag : tags) {
            List<Object> members = tagMembers.computeIfAbsent(tag, ignored -> new ArrayList<>());
            members.add(value);
            @SuppressWarnings("unchecked")
            List<V> typed = (List<V>) (List<?>) members;
            // Registrate fills tags through a tag data generator during a data run; this stub
            // binds the collected members straight into the registry as each value is created.
            registry.bindTag(tag, typed);
        }
        return value;
    }
}
