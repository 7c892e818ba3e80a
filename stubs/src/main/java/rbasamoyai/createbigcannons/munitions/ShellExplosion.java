// Stand-in for CBC's ShellExplosion: the explosion of a shell; power is its radius, blockPower how far it breaks blocks.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ShellExplosion extends Explosion {
    private final float blockPower;

    public ShellExplosion(Level level, @Nullable Entity source, @Nullable Entity owner, double x, double y, double z,
                          float power, float blockPower, boolean fire, Explosion.BlockInteraction interaction) {
        super(level, source, x, y, z, power, fire, interaction);
        this.blockPower = blockPower;
    }
}
