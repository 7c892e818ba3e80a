/*
 * Declares the mod's blocks and, for each one, an item with the same id that places it, using two
 * deferred registers in the taov_arcade namespace. Every block is built without occlusion and with
 * a map colour. register must attach both registers to the mod event bus before any holder can be
 * resolved, and ArcadeBlockEntities and ArcadeCreativeTabs read these holders inside their own
 * suppliers.
 */
package com.brabefen.taov.arcade.infrastructure.registry;

import com.brabefen.taov.arcade.content.deploy.ArcadeDeployAreaMarkerBlock;
import com.brabefen.taov.arcade.content.floatingtext.FloatingTextBlock;
import com.brabefen.taov.arcade.content.mount.ArcadeSeatMarkerBlock;
import com.brabefen.taov.arcade.content.physics.ArcadeInertiaTensorOverrideBlock;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArcadeBlocks {
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "taov_arcade");

    /**
     * This register is separate from the one in ArcadeItems but writes to the same namespace of
     * the item registry, so an id used here must not also be used there.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "taov_arcade");

    /**
     * strength sets 32 as the break time and 64 as the explosion resistance. noOcclusion keeps the
     * block from hiding neighbouring faces or blocking light the way a full cube does.
     */
    public static final DeferredHolder<Block, ArcadeSeatMarkerBlock> SEAT_MARKER =
            BLOCKS.register(
                    "seat_marker",
                    () -> new ArcadeSeatMarkerBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(32.0F, 64.0F)
                                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                                    .noOcclusion()
                    )
            );

    /**
     * Declared right after its block so the holder passed in is already assigned. The id repeats
     * the block's id, which is allowed because blocks and items live in separate registries.
     */
    public static final DeferredHolder<Item, BlockItem> SEAT_MARKER_ITEM =
            registerBlockItem("seat_marker", SEAT_MARKER);

    public static final DeferredHolder<Block, ArcadeDeployAreaMarkerBlock> DEPLOY_AREA_MARKER =
            BLOCKS.register(
                    "deploy_area_marker",
                    () -> new ArcadeDeployAreaMarkerBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(32.0F, 64.0F)
                                    .mapColor(MapColor.COLOR_YELLOW)
                                    .noOcclusion()
                    )
            );

    public static final DeferredHolder<Item, BlockItem> DEPLOY_AREA_MARKER_ITEM =
            registerBlockItem("deploy_area_marker", DEPLOY_AREA_MARKER);

    /**
     * Softer than the three marker blocks, with a break time of 16 and an explosion resistance of
     * 32, half of theirs.
     */
    public static final DeferredHolder<Block, FloatingTextBlock> FLOATING_TEXT =
            BLOCKS.register(
                    "floating_text",
                    () -> new FloatingTextBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(16.0F, 32.0F)
                                    .mapColor(MapColor.COLOR_BLACK)
                                    .noOcclusion()
                    )
            );

    public static final DeferredHolder<Item, BlockItem> FLOATING_TEXT_ITEM =
            registerBlockItem("floating_text", FLOATING_TEXT);

    public static final DeferredHolder<Block, ArcadeInertiaTensorOverrideBlock> INERTIA_TENSOR_OVERRIDE =
            BLOCKS.register(
                    "inertia_tensor_override",
                    () -> new ArcadeInertiaTensorOverrideBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(32.0F, 64.0F)
                                    .mapColor(MapColor.COLOR_GRAY)
                                    .noOcclusion()
                    )
            );

    public static final DeferredHolder<Item, BlockItem> INERTIA_TENSOR_OVERRIDE_ITEM =
            registerBlockItem("inertia_tensor_override", INERTIA_TENSOR_OVERRIDE);

    private ArcadeBlocks() {
    }

    /**
     * Both registers must be attached, because each block item's supplier calls get on its block
     * holder.
     */
    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
        ITEMS.register(eventBus);
    }

    /**
     * The block holder is passed as a Supplier and read only inside the item supplier, so the
     * block already exists when the item is built. Items get default properties.
     */
    private static DeferredHolder<Item, BlockItem> registerBlockItem(String id, Supplier<? extends Block> block) {
        return ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }
}
