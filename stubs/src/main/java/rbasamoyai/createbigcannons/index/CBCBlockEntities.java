// Stand-in for CBC's CBCBlockEntities: CBC's block entity types the project uses, registered when this class loads.
package rbasamoyai.createbigcannons.index;

import java.util.Set;

import com.tterrag.registrate.builders.BlockEntityBuilder;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount.FixedCannonMountBlockEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;

public final class CBCBlockEntities {
    public static final BlockEntityEntry<CannonMountBlockEntity> CANNON_MOUNT = register("cannon_mount", CannonMountBlockEntity::new);
    public static final BlockEntityEntry<FixedCannonMountBlockEntity> FIXED_CANNON_MOUNT = register("fixed_cannon_mount", FixedCannonMountBlockEntity::new);
    public static final BlockEntityEntry<FuzedBlockEntity> FUZED_BLOCK = register("fuzed_block", FuzedBlockEntity::new);

    private CBCBlockEntities() {
    }

    /** No valid blocks are listed: CBC's own blocks are not registered by the stand-in. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityEntry<T> register(String name, BlockEntityBuilder.BlockEntityFactory<T> factory) {
        Object[] self = new Object[1];
        BlockEntityType<T> type = new BlockEntityType<>((pos, state) -> factory.create((BlockEntityType<T>) self[0], pos, state), Set.of());
        self[0] = type;
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("createbigcannons", name), type);
        return new BlockEntityEntry<>(() -> type);
    }
}
