// Stand-in for Shaolib Munitions' FuzedShellSerializer: saves and loads the fuze part of a munition state.
package com.brabefen.shaolib.munitions.projectile.shell;

import com.brabefen.shaolib.api.projectile.ProjectileType;

import net.minecraft.nbt.CompoundTag;

/** The fuze item itself travels with the projectile's launch; only its progress is saved. */
public final class FuzedShellSerializer implements ProjectileType.StateSerializer<FuzedShellState> {
    @Override
    public CompoundTag save(FuzedShellState state) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("FuzeTriggered", state.fuzeTriggered());
        tag.putInt("FuzeCountdown", state.fuzeCountdownTicks());
        return tag;
    }

    @Override
    public void load(FuzedShellState state, CompoundTag tag) {
        state.setFuzeTriggered(tag.getBoolean("FuzeTriggered"));
        state.setFuzeCountdownTicks(tag.contains("FuzeCountdown") ? tag.getInt("FuzeCountdown") : -1);
    }
}
