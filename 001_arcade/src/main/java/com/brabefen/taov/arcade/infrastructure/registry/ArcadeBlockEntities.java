/*
 * Declares the mod's block entity types in a deferred register under the taov_arcade namespace,
 * pairing each entity constructor with the one block from ArcadeBlocks that may hold it. Nothing
 * is created until register attaches the register to the mod event bus. The builders then run
 * during registration and read the block holders, so ArcadeBlocks must be registered on that bus
 * as well.
 */
package com.brabefen.taov.arcade.infrastructure.registry;

import com.brabefen.taov.arcade.content.deploy.ArcadeDeployAreaMarkerBlockEntity;
import com.brabefen.taov.arcade.content.floatingtext.FloatingTextBlockEntity;
import com.brabefen.taov.arcade.content.mount.ArcadeSeatMarkerBlockEntity;
import com.brabefen.taov.arcade.content.physics.ArcadeInertiaTensorOverrideBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArcadeBlockEntities {
    /**
     * Must stay declared above the holders, because static fields initialise top to bottom and
     * every holder initialiser calls register on this field.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "taov_arcade");

    /**
     * The builder lambda runs at registration time, not here; calling get on a block holder any
     * earlier would fail because it has no value yet. build receives null for the data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArcadeSeatMarkerBlockEntity>> SEAT_MARKER =
            BLOCK_ENTITIES.register(
                    "seat_marker",
                    () -> BlockEntityType.Builder.of(ArcadeSeatMarkerBlockEntity::new, ArcadeBlocks.SEAT_MARKER.get()).build(null)
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArcadeDeployAreaMarkerBlockEntity>> DEPLOY_AREA_MARKER =
            BLOCK_ENTITIES.register(
                    "deploy_area_marker",
                    () -> BlockEntityType.Builder.of(ArcadeDeployAreaMarkerBlockEntity::new, ArcadeBlocks.DEPLOY_AREA_MARKER.get()).build(null)
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FloatingTextBlockEntity>> FLOATING_TEXT =
            BLOCK_ENTITIES.register(
                    "floating_text",
                    () -> BlockEntityType.Builder.of(FloatingTextBlockEntity::new, ArcadeBlocks.FLOATING_TEXT.get()).build(null)
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArcadeInertiaTensorOverrideBlockEntity>> INERTIA_TENSOR_OVERRIDE =
            BLOCK_ENTITIES.register(
                    "inertia_tensor_override",
                    () -> BlockEntityType.Builder.of(ArcadeInertiaTensorOverrideBlockEntity::new, ArcadeBlocks.INERTIA_TENSOR_OVERRIDE.get()).build(null)
            );

    private ArcadeBlockEntities() {
    }

    public static void register(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
