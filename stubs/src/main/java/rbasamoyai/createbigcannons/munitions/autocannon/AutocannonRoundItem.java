// Stand-in for CBC's AutocannonRoundItem: a round item that fires as the entity type it names.
package rbasamoyai.createbigcannons.munitions.autocannon;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import rbasamoyai.createbigcannons.index.CBCDataComponents;

public class AutocannonRoundItem extends Item implements AutocannonAmmoItem {
    private final Supplier<? extends EntityType<?>> entityType;
    private final AutocannonAmmoType type;

    public AutocannonRoundItem(Item.Properties properties, Supplier<? extends EntityType<?>> entityType, AutocannonAmmoType type) {
        super(properties);
        this.entityType = entityType;
        this.type = type;
    }

    public EntityType<?> getEntityType(ItemStack stack) {
        return entityType.get();
    }

    @Override
    public boolean isTracer(ItemStack stack) {
        return stack.getOrDefault(CBCDataComponents.AUTOCANNON_TRACER, false);
    }

    @Override
    public AutocannonAmmoType getType() {
        return type;
    }
}
