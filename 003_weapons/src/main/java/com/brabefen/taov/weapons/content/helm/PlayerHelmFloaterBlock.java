package com.brabefen.taov.weapons.content.helm;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/**
 * Wooden floater. Placing one on a physics body adds one to that body's floater count and removing
 * it takes one away; the helm turns the count into buoyancy.
 */
public class PlayerHelmFloaterBlock extends Block {
    public static final MapCodec<PlayerHelmFloaterBlock> CODEC = simpleCodec(PlayerHelmFloaterBlock::new);

    public PlayerHelmFloaterBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void onPlace(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(this)) {
            count(level, pos, 1);
        }
    }

    @Override
    protected void onRemove(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean movedByPiston) {
        if (!newState.is(this)) {
            count(level, pos, -1);
        }
    }

    private static void count(@NotNull Level level, @NotNull BlockPos pos, int amount) {
        // Ground blocks belong to no body and are not counted.
        if (level instanceof ServerLevel serverLevel) {
            PlayerHelmFloaterAttachments.bodyAt(serverLevel, pos)
                    .ifPresent(body -> PlayerHelmFloaterAttachments.add(body, amount));
        }
    }
}
