/*
 * Registers nine tool items in a deferred register for the taov_arcade namespace, each built by
 * its own class with a stack size of one. The item suppliers run only after register attaches the
 * register to the mod event bus, so no holder here may be resolved before then. Block items for
 * the mod's blocks are kept in the separate register in ArcadeBlocks.
 */
package com.brabefen.taov.arcade.infrastructure.registry;

import com.brabefen.taov.arcade.content.editing.ArenaConfigEditorItem;
import com.brabefen.taov.arcade.content.editing.BodyClusterRelocatorItem;
import com.brabefen.taov.arcade.content.editing.TerrainEditorItem;
import com.brabefen.taov.arcade.content.editing.TerrainSmootherItem;
import com.brabefen.taov.arcade.content.mount.ArcadeSeatLinkerItem;
import com.brabefen.taov.arcade.content.repair.ContinuousRepairWelderItem;
import com.brabefen.taov.arcade.content.repair.InstantRepairWelderItem;
import com.brabefen.taov.arcade.content.smoke.ArcadeSmokeBarrageItem;
import com.brabefen.taov.arcade.content.spotter.ArcadeTargetSpotterItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArcadeItems {
    /**
     * Shares the item registry namespace with the register in ArcadeBlocks, so ids here such as
     * seat_linker must stay distinct from the block item ids there, such as seat_marker; a
     * repeated id would clash when registering.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "taov_arcade");

    /**
     * stacksTo(1) makes each tool unstackable, so a slot holds a single one; every entry below
     * uses the same limit.
     */
    public static final DeferredHolder<Item, ArcadeSeatLinkerItem> SEAT_LINKER =
            ITEMS.register(
                    "seat_linker",
                    () -> new ArcadeSeatLinkerItem(new Item.Properties().stacksTo(1))
            );

    public static final DeferredHolder<Item, ArcadeTargetSpotterItem> TARGET_SPOTTER =
            ITEMS.register(
                    "target_spotter",
                    () -> new ArcadeTargetSpotterItem(new Item.Properties().stacksTo(1))
            );

    public static final DeferredHolder<Item, ArcadeSmokeBarrageItem> SMOKE_BARRAGE =
            ITEMS.register(
                    "smoke_barrage",
                    () -> new ArcadeSmokeBarrageItem(new Item.Properties().stacksTo(1))
            );

    public static final DeferredHolder<Item, TerrainEditorItem> TERRAIN_EDITOR =
            ITEMS.register(
                    "terrain_editor",
                    () -> new TerrainEditorItem(new Item.Properties().stacksTo(1))
            );

    public static final DeferredHolder<Item, TerrainSmootherItem> TERRAIN_SMOOTHER =
            ITEMS.register(
                    "terrain_smoother",
                    () -> new TerrainSmootherItem(new Item.Properties().stacksTo(1))
            );

    public static final DeferredHolder<Item, ArenaConfigEditorItem> ARENA_CONFIG_EDITOR =
            ITEMS.register(
                    "arena_config_editor",
                    () -> new ArenaConfigEditorItem(new Item.Properties().stacksTo(1))
            );

    public static final DeferredHolder<Item, BodyClusterRelocatorItem> BODY_CLUSTER_RELOCATOR =
            ITEMS.register(
                    "body_cluster_relocator",
                    () -> new BodyClusterRelocatorItem(new Item.Properties().stacksTo(1))
            );

    /**
     * The two welders are separate classes under separate ids. Each supplier creates its instance
     * when the registry event fires, not when this field is initialised.
     */
    public static final DeferredHolder<Item, ContinuousRepairWelderItem> CONTINUOUS_REPAIR_WELDER =
            ITEMS.register(
                    "continuous_repair_welder",
                    () -> new ContinuousRepairWelderItem(new Item.Properties().stacksTo(1))
            );

    public static final DeferredHolder<Item, InstantRepairWelderItem> INSTANT_REPAIR_WELDER =
            ITEMS.register(
                    "instant_repair_welder",
                    () -> new InstantRepairWelderItem(new Item.Properties().stacksTo(1))
            );

    private ArcadeItems() {
    }

    /**
     * Until this has been called with the mod event bus, none of the item suppliers above run, and
     * get on any holder fails.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
