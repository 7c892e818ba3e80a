// Stand-in for CBC's BigCannonBlockEntity: a big cannon part with one cell that can hold a loaded shell or charge, saved with the block entity.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class BigCannonBlockEntity extends SmartBlockEntity implements IBigCannonBlockEntity {
    private final BigCannonBehavior cannonBehavior;

    public BigCannonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        cannonBehavior = new BigCannonBehavior(pos);
    }

    @Override
    public BigCannonBehavior cannonBehavior() {
        return cannonBehavior;
    }

    /** The loaded block and its data, so the load goes wherever the block entity's data does (Sable's assembly among them). */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        StructureTemplate.StructureBlockInfo loaded = cannonBehavior.block();
        if (!loaded.state().isAir()) {
            CompoundTag cell = new CompoundTag();
            cell.put("State", BlockState.CODEC.encodeStart(NbtOps.INSTANCE, loaded.state()).getOrThrow());
            if (loaded.nbt() != null) {
                cell.put("Data", loaded.nbt().copy());
            }
            tag.put("LoadedBlock", cell);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        CompoundTag cell = tag.getCompound("LoadedBlock");
        BlockState state = BlockState.CODEC.parse(NbtOps.INSTANCE, cell.get("State")).result().orElse(null);
        if (state == null) {
            cannonBehavior.removeBlock();
        } else {
            cannonBehavior.loadBlock(new StructureTemplate.StructureBlockInfo(worldPosition, state,
                    cell.contains("Data", Tag.TAG_COMPOUND) ? cell.getCompound("Data") : null));
        }
    }
}
