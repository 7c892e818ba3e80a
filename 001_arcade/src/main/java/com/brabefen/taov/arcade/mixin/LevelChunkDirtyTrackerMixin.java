/*
 * Hooks the return of LevelChunk.setBlockState, where the returned previous state can be compared
 * with the new one, to report server-side block changes to the arena dirty-chunk tracker keyed by
 * dimension id and position. The report sits behind a local flag that is set to true, so as
 * written no call reaches the tracker.
 */
package com.brabefen.taov.arcade.mixin;

import com.brabefen.taov.arcade.infrastructure.snapshot.MinecraftArenaDirtyChunkTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class LevelChunkDirtyTrackerMixin {
    @Shadow
    @Final
    Level level;

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void taov$markTrackedDirty(
        BlockPos pos,
        BlockState state,
        boolean isMoving,
        CallbackInfoReturnable<BlockState> ci
    ) {
        // setBlockState returns the state that was replaced; a null return or an equal state means
        // nothing changed, and both are skipped.
        BlockState previous = ci.getReturnValue();
        // Dirty chunk tracking is currently switched off.
        boolean forbidden = true;
        if (!forbidden && previous != null && !previous.equals(state) && !level.isClientSide()) {
            // The key is the dimension's resource location as text, such as minecraft:overworld,
            // so chunks in different dimensions stay apart.
            MinecraftArenaDirtyChunkTracker.INSTANCE.markDirty(level.dimension().location().toString(), pos);
        }
    }
}
