/*
 * Supplies the kinetic block entity shared by the helm portal blocks, adding no behaviour of its
 * own to KineticBlockEntity. The two constructors differ only in whether the block entity type is
 * passed in or taken from the registry.
 */
package com.brabefen.taov.weapons.content.helm;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/**
 * Kinetic block entity of the helm portals. The helm above reads its stress impact and speed.
 */
public class PlayerHelmKineticPortalBlockEntity extends KineticBlockEntity {
    /**
     * Accepts any type, so a caller holding a different registered type can reuse this class.
     */
    public PlayerHelmKineticPortalBlockEntity(@NotNull BlockEntityType<?> type, @NotNull BlockPos pos, @NotNull BlockState state) {
        super(type, pos, state);
    }

    public PlayerHelmKineticPortalBlockEntity(@NotNull BlockPos pos, @NotNull BlockState state) {
        // Fills in the registered portal type, which is resolved at construction time.
        this(TaovWeaponBlockEntities.PLAYER_HELM_KINETIC_PORTAL.get(), pos, state);
    }
}
