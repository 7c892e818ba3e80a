// Stand-in for CBC's FuzedBigCannonProjectile: a big cannon shell carrying a fuze item.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.index.CBCMunitionPropertiesHandlers;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public class FuzedBigCannonProjectile extends AbstractBigCannonProjectile {
    protected ItemStack fuze = ItemStack.EMPTY;

    public FuzedBigCannonProjectile(EntityType<? extends FuzedBigCannonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected BallisticPropertiesComponent getBallisticProperties() {
        return CBCMunitionPropertiesHandlers.COMMON_SHELL_BIG_CANNON_PROJECTILE.getPropertiesOf(getType()).ballistics();
    }

    /**
     * Only stores the fuze; unlike CBC's fuzed shells, this stub never lets it detonate the shell.
     */
    public void setFuze(ItemStack stack) {
        fuze = stack.copy();
    }

    public ItemStack getFuze() {
        return fuze;
    }
}
