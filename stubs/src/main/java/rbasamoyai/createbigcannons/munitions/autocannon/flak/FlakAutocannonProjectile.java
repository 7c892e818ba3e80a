// Stand-in for CBC's FlakAutocannonProjectile: a fuzed autocannon round.
package rbasamoyai.createbigcannons.munitions.autocannon.flak;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.index.CBCMunitionPropertiesHandlers;
import rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public class FlakAutocannonProjectile extends AbstractAutocannonProjectile {
    protected ItemStack fuze = ItemStack.EMPTY;

    public FlakAutocannonProjectile(EntityType<? extends FlakAutocannonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected BallisticPropertiesComponent getBallisticProperties() {
        return CBCMunitionPropertiesHandlers.FLAK_AUTOCANNON.getPropertiesOf(getType()).ballistics();
    }

    /**
     * Only stores the fuze; unlike CBC's flak round, nothing here ever detonates it.
     */
    public void setFuze(ItemStack stack) {
        fuze = stack.copy();
    }
}
