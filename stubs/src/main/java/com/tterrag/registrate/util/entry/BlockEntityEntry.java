// Stand-in for Registrate's BlockEntityEntry: a handle to a registered block entity type.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.NotNull;

public class BlockEntityEntry<T extends net.minecraft.world.level.block.entity.BlockEntity>
        extends RegistryEntry<BlockEntityType<?>, BlockEntityType<T>> {
    public BlockEntityEntry(@NotNull Supplier<? extends BlockEntityType<T>> delegate) {
        super(delegate);
    }
}
