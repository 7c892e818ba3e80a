// Stand-in for CBC's AbstractAutocannonProjectile: an autocannon round, optionally a tracer; plain ones fly as solid rounds.
package rbasamoyai.createbigcannons.munitions.autocannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.index.CBCMunitionPropertiesHandlers;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

/**
 * Not abstract in this stub and returns the inert autocannon ballistics itself, unlike CBC's
 * AbstractAutocannonProjectile, which is abstract and leaves ballistics to each round's subclass.
 */
public class AbstractAutocannonProjectile extends AbstractCannonProjectile {
    protected boolean tracer;

    public AbstractAutocannonProjectile(EntityType<? extends AbstractAutocannonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected BallisticPropertiesComponent getBallisticProperties() {
        return CBCMunitionPropertiesHandlers.INERT_AUTOCANNON_PROJECTILE.getPropertiesOf(getType()).ballistics();
    }

    public void setTracer(boolean tracer) {
        this.tracer = tracer;
    }

    public boolean isTracer() {
        return tracer;
    }
}
