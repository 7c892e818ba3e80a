/*
 * Declares and registers five Create mechanical arm interaction point types, so that Create arms
 * can target this mod's weapon blocks. Each private nested type recognises exactly one block
 * through its block state and then builds the interaction point the arm uses at that position. The
 * rocket pod gets an ordinary point. The rocket rack, hellfire rack, tau rack and gun ammo blocks
 * get deposit-only points. The static block queues all five types on a DeferredRegister. register
 * must then hand that register to the mod event bus, or none of the types ever reach Create's
 * registry.
 */
package com.brabefen.taov.weapons.registry;

import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.kinetics.mechanicalArm.AllArmInteractionPointTypes;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPoint;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPointType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TaovWeaponArmInteractionPoints {
    /**
     * Bound to Create's arm interaction point type registry under the taov_weapons namespace, so
     * the ids below become taov_weapons:rocket_pod and so on.
     */
    private static final DeferredRegister<ArmInteractionPointType> REGISTER =
            DeferredRegister.create(CreateRegistries.ARM_INTERACTION_POINT_TYPE, "taov_weapons");

    static {
        // These calls run during class initialization, which any call to register triggers first,
        // so all five entries are queued before the register is attached to the bus.
        REGISTER.register("rocket_pod", RocketPodType::new);
        REGISTER.register("rocket_rack", RocketRackType::new);
        REGISTER.register("hellfire_rack", HellfireRackType::new);
        REGISTER.register("tau_rack", TauRackType::new);
        REGISTER.register("gun_ammo", GunAmmoType::new);
    }

    /**
     * Never instantiated; the class only holds the register and its static setup.
     */
    private TaovWeaponArmInteractionPoints() {
    }

    /**
     * Call this once with the mod event bus during mod construction; the register fills Create's
     * registry only when the bus fires its registry event.
     */
    public static void register(@NotNull IEventBus modEventBus) {
        REGISTER.register(modEventBus);
    }

    /**
     * Matches only blocks whose state is the rocket pod block, and creates a plain point for it,
     * so the arm may both take from this block and put into it.
     */
    private static final class RocketPodType extends ArmInteractionPointType {
        @Override
        public boolean canCreatePoint(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            // Compares the block of the state, so every block state variant of the rocket pod
            // block qualifies.
            return state.is((Block) TaovWeaponBlocks.ROCKET_POD.get());
        }

        @Override
        public @Nullable ArmInteractionPoint createPoint(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            return new ArmInteractionPoint(this, level, pos, state);
        }
    }

    /**
     * Matches only the rocket rack block; the point created for it is deposit-only, so arms can
     * load this block but not pull items back out.
     */
    private static final class RocketRackType extends ArmInteractionPointType {
        @Override
        public boolean canCreatePoint(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            return state.is((Block) TaovWeaponBlocks.ROCKET_RACK.get());
        }

        @Override
        public @Nullable ArmInteractionPoint createPoint(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            return new AllArmInteractionPointTypes.DepositOnlyArmInteractionPoint(this, level, pos, state);
        }
    }

    /**
     * Same pattern as the rocket rack, keyed to the hellfire rack block, with a deposit-only
     * point.
     */
    private static final class HellfireRackType extends ArmInteractionPointType {
        @Override
        public boolean canCreatePoint(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            return state.is((Block) TaovWeaponBlocks.HELLFIRE_RACK.get());
        }

        @Override
        public @Nullable ArmInteractionPoint createPoint(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            return new AllArmInteractionPointTypes.DepositOnlyArmInteractionPoint(this, level, pos, state);
        }
    }

    /**
     * Same pattern, keyed to the tau rack block, with a deposit-only point.
     */
    private static final class TauRackType extends ArmInteractionPointType {
        @Override
        public boolean canCreatePoint(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            return state.is((Block) TaovWeaponBlocks.TAU_RACK.get());
        }

        @Override
        public @Nullable ArmInteractionPoint createPoint(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            return new AllArmInteractionPointTypes.DepositOnlyArmInteractionPoint(this, level, pos, state);
        }
    }

    /**
     * Same pattern, keyed to the gun ammo block, with a deposit-only point, so arms only feed
     * ammunition in.
     */
    private static final class GunAmmoType extends ArmInteractionPointType {
        @Override
        public boolean canCreatePoint(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            return state.is((Block) TaovWeaponBlocks.GUN_AMMO.get());
        }

        @Override
        public @Nullable ArmInteractionPoint createPoint(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            return new AllArmInteractionPointTypes.DepositOnlyArmInteractionPoint(this, level, pos, state);
        }
    }
}
