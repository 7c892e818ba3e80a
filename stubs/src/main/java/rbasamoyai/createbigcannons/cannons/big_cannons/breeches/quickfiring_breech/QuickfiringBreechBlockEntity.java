// Stand-in for CBC's QuickfiringBreechBlockEntity: the breech of a big cannon; opens for loading and waits a loading cooldown after each shot.
package rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.config.CBCConfigs;

public class QuickfiringBreechBlockEntity extends SmartBlockEntity implements IBigCannonBlockEntity {
    private final BigCannonBehavior cannonBehavior;
    private int loadingCooldown;
    private float openProgress;

    public QuickfiringBreechBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        cannonBehavior = new BigCannonBehavior(pos);
    }

    @Override
    public BigCannonBehavior cannonBehavior() {
        return cannonBehavior;
    }

    /** 0 closed, 1 fully open. */
    public float getOpenProgress() {
        return openProgress;
    }

    public boolean isReadyToFire() {
        return openProgress <= 0 && loadingCooldown <= 0;
    }

    public void onFired() {
        loadingCooldown = CBCConfigs.server().cannons.quickfiringBreechLoadingCooldown.get();
        setChanged();
    }

    public void tickCooldown() {
        if (loadingCooldown > 0) {
            loadingCooldown--;
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("LoadingCooldown", loadingCooldown);
        tag.putFloat("OpenProgress", openProgress);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        loadingCooldown = tag.getInt("LoadingCooldown");
        openProgress = tag.getFloat("OpenProgress");
    }
}
