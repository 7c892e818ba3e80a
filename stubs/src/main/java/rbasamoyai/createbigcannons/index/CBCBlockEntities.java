// Stand-in for CBC's CBCBlockEntities: CBC's block entity types the project uses, registered when this class loads.
package rbasamoyai.createbigcannons.index;

import com.tterrag.registrate.builders.BlockEntityBuilder;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount.FixedCannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech.QuickfiringBreechBlockEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;

public final class CBCBlockEntities {
    public static final BlockEntityEntry<CannonMountBlockEntity> CANNON_MOUNT = register("cannon_mount", CannonMountBlockEntity::new, CBCBlocks.CANNON_MOUNT);
    public static final BlockEntityEntry<BigCannonBlockEntity> CANNON = register("cannon", BigCannonBlockEntity::new, CBCBlocks.CANNON_BARREL);
    public static final BlockEntityEntry<FixedCannonMountBlockEntity> FIXED_CANNON_MOUNT = register("fixed_cannon_mount", FixedCannonMountBlockEntity::new, CBCBlocks.FIXED_CANNON_MOUNT);
    public static final BlockEntityEntry<QuickfiringBreechBlockEntity> QUICKFIRING_BREECH = register("quickfiring_breech", QuickfiringBreechBlockEntity::new, CBCBlocks.QUICKFIRING_BREECH);
    public static final BlockEntityEntry<AutocannonBreechBlockEntity> AUTOCANNON_BREECH = register("autocannon_breech", AutocannonBreechBlockEntity::new, CBCBlocks.AUTOCANNON_BREECH);
    public static final BlockEntityEntry<FuzedBlockEntity> FUZED_BLOCK = register("fuzed_block", FuzedBlockEntity::new);

    private CBCBlockEntities() {
    }

    /** Each type is valid on the CBC blocks the stand-in registers for it (none for the rest). */
    private static <T extends BlockEntity> BlockEntityEntry<T> register(String name, BlockEntityBuilder.BlockEntityFactory<T> factory, Block... validBlocks) {
        BlockEntityType<T> type = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("createbigcannons", name),
                BlockEntityType.Builder.<T>of((pos, state) -> factory.create(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(
                        ResourceLocation.fromNamespaceAndPath("createbigcannons", name)), pos, state), validBlocks).build(null));
        return new BlockEntityEntry<>(() -> type);
    }
}
