// Stand-in for CBC More Shells' CBCMSBlocks: its racked rocket block and that block's item, registered when this class loads.
package com.cainiao1053.cbcmoreshells;

import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.AbstractRackedRocketBlock;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.AbstractRackedRocketBlockItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class CBCMSBlocks {
    public static final AbstractRackedRocketBlock HE_ROCKET = Registry.register(BuiltInRegistries.BLOCK, id("he_rocket"),
            new AbstractRackedRocketBlock(BlockBehaviour.Properties.of()));
    public static final AbstractRackedRocketBlockItem HE_ROCKET_ITEM = Registry.register(BuiltInRegistries.ITEM, id("he_rocket"),
            new AbstractRackedRocketBlockItem(HE_ROCKET, new Item.Properties()));

    private CBCMSBlocks() {
    }

    /** Loads the class, so its entries are registered (the mod calls it in its RegisterEvent). */
    public static void register() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(CBCMoreShells.ID, path);
    }
}
