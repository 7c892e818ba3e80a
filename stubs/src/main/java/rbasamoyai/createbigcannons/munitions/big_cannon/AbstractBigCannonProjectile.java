// Stand-in for CBC's AbstractBigCannonProjectile: a big cannon shell, optionally with a tracer; plain ones fly as solid shot.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.index.CBCMunitionPropertiesHandlers;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public class AbstractBigCannonProjectile extends AbstractCannonProjectile {
    protected ItemStack tracer = ItemStack.EMPTY;

    public AbstractBigCannonProjectile(EntityType<? extends AbstractBigCannonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected BallisticPropertiesComponent getBallisticProperties() {
        return CBCMunitionPropertiesHandlers.INERT_BIG_CANNON_PROJECTILE.getPropertiesOf(getType()).ballistics();
    }

    public void setTracer(ItemStack stack) {
        tracer = stack.copy();
    }

    public boolean hasTracer() {
        return !tracer.isEmpty();
    }
}
