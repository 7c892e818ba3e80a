// Stand-in for CBC More Shells' DualCannonQuickfiringBreechBlockEntity: a dual cannon breech; opens for loading and cools down after each shot.
package com.cainiao1053.cbcmoreshells.cannons.dual_cannon.breeches.quick_firing_breech;

import com.cainiao1053.cbcmoreshells.cannons.dual_cannon.IDualCannonBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;

public class DualCannonQuickfiringBreechBlockEntity extends SmartBlockEntity implements IDualCannonBlockEntity {
    private final BigCannonBehavior cannonBehavior;
    private int breechCooldown;
    private float openProgress;

    public DualCannonQuickfiringBreechBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        cannonBehavior = new BigCannonBehavior(pos);
    }

    @Override
    public BigCannonBehavior cannonBehavior() {
        return cannonBehavior;
    }

    public float getOpenProgress() {
        return openProgress;
    }

    public int getBreechCooldown() {
        return breechCooldown;
    }

    public boolean isReadyToFire() {
        return openProgress <= 0 && breechCooldown <= 0;
    }

    public void onFired(int cooldownTicks) {
        breechCooldown = cooldownTicks;
        setChanged();
    }

    public void tickCooldown() {
        if (breechCooldown > 0) {
            breechCooldown--;
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("BreechCooldown", breechCooldown);
        tag.putFloat("OpenProgress", openProgress);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        breechCooldown = tag.getInt("BreechCooldown");
        openProgress = tag.getFloat("OpenProgress");
    }
}
