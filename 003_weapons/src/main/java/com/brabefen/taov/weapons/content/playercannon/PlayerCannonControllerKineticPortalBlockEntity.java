/*
 * A kinetic block entity for the player cannon controller's kinetic portal that adds nothing to
 * Create's KineticBlockEntity beyond its constructors. The three-argument constructor takes an
 * explicit type. The two-argument form fills in the type registered in TaovWeaponBlockEntities, so
 * it can serve as the block entity factory for that registration.
 */
package com.brabefen.taov.weapons.content.playercannon;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class PlayerCannonControllerKineticPortalBlockEntity extends KineticBlockEntity {
    public PlayerCannonControllerKineticPortalBlockEntity(@NotNull BlockEntityType<?> type,
                                                          @NotNull BlockPos pos,
                                                          @NotNull BlockState state){
        super(type, pos, state);
    }

    public PlayerCannonControllerKineticPortalBlockEntity(@NotNull BlockPos pos,
                                                          @NotNull BlockState state){
        this(TaovWeaponBlockEntities.PLAYER_CANNON_CONTROLLER_KINETIC_PORTAL.get(), pos, state);
    }
}
