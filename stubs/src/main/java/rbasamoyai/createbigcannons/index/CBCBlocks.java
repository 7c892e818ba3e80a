// Stand-in for CBC's CBCBlocks: the cannon mount, the fixed cannon mount, a cannon barrel, the quickfiring breech, the powder charge and an autocannon breech, with their items, registered when this class loads.
package rbasamoyai.createbigcannons.index;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock;
import rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount.FixedCannonMountBlock;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AutocannonBreechBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech.QuickfiringBreechBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.cannon_barrel.CannonBarrelBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;

public final class CBCBlocks {
    public static final CannonMountBlock CANNON_MOUNT = register("cannon_mount", new CannonMountBlock(BlockBehaviour.Properties.of()));
    public static final FixedCannonMountBlock FIXED_CANNON_MOUNT = register("fixed_cannon_mount", new FixedCannonMountBlock(BlockBehaviour.Properties.of()));
    public static final CannonBarrelBlock CANNON_BARREL = register("cannon_barrel", new CannonBarrelBlock(BlockBehaviour.Properties.of()));
    public static final QuickfiringBreechBlock QUICKFIRING_BREECH = register("quickfiring_breech", new QuickfiringBreechBlock(BlockBehaviour.Properties.of()));
    public static final BigCannonPropellantBlock POWDER_CHARGE = register("powder_charge", new BigCannonPropellantBlock(BlockBehaviour.Properties.of()));
    public static final AutocannonBreechBlock AUTOCANNON_BREECH = register("autocannon_breech", new AutocannonBreechBlock(BlockBehaviour.Properties.of()));

    private CBCBlocks() {
    }

    /** Loads the class, so its entries are registered (CBC's mod calls it in its RegisterEvent). */
    public static void register() {
    }

    /**
     * Each block and a plain BlockItem for it go straight into the vanilla registries here,
     * whereas CBC registers its blocks through Registrate.
     */
    private static <T extends Block> T register(String name, T block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(CreateBigCannons.MOD_ID, name);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        return block;
    }
}
