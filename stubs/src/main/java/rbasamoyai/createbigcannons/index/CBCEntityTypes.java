// Stand-in for CBC's CBCEntityTypes: CBC's projectile and mount entity types, registered when this class loads.
package rbasamoyai.createbigcannons.index;

import com.tterrag.registrate.util.entry.RegistryEntry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.flak.FlakAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.ap_shell.APShellProjectile;

public final class CBCEntityTypes {
    public static final RegistryEntry<EntityType<?>, EntityType<FlakAutocannonProjectile>> FLAK_AUTOCANNON = register("flak_autocannon", FlakAutocannonProjectile::new);
    /**
     * Built from the shared autocannon base class in this stub; CBC builds this type from its own
     * APAutocannonProjectile.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<AbstractAutocannonProjectile>> AP_AUTOCANNON = register("ap_autocannon", AbstractAutocannonProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<APShellProjectile>> AP_SHELL = register("ap_shell", APShellProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<FuzedBigCannonProjectile>> HE_SHELL = register("he_shell", FuzedBigCannonProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<AbstractBigCannonProjectile>> SHOT = register("solid_shot", AbstractBigCannonProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<AbstractBigCannonProjectile>> AP_SHOT = register("ap_shot", AbstractBigCannonProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<PitchOrientedContraptionEntity>> PITCH_ORIENTED_CONTRAPTION =
            register("pitch_contraption", PitchOrientedContraptionEntity::new);

    private CBCEntityTypes() {
    }

    private static <T extends Entity> RegistryEntry<EntityType<?>, EntityType<T>> register(String name, EntityType.EntityFactory<T> factory) {
        EntityType<T> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("createbigcannons", name),
                EntityType.Builder.of(factory, MobCategory.MISC).build(name));
        return new RegistryEntry<>(() -> type);
    }
}
