// Stand-in for Create's AllEntityTypes: the Create entity types the project uses (the seat entity), registered when this class loads.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class AllEntityTypes {
    public static final EntityType<SeatEntity> SEAT = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath(Create.ID, "seat"),
            EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC).sized(0.25F, 0.35F).build("seat"));

    private AllEntityTypes() {
    }

    /** Loads the class, so its entries are registered (Create's mod calls it in its RegisterEvent). */
    public static void register() {
    }
}
