// Stand-in for Shaolib Munitions' fragmenting behaviour: on detonation a round bursts into pellets of its fragment type.
package com.brabefen.shaolib.munitions.projectile;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileSpawnInitializer;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Pellets leave along the round's direction, spread by a Gaussian of the given width, at the given speed on top of its own. */
public class FragmentingBehavior<S extends FuzedShellState, P extends MunitionProperties, F extends ProjectileServerState>
        extends MunitionBehavior<S, P> {
    private final ProjectileType<F> fragmentType;
    private final ToIntFunction<P> count;
    private final ToDoubleFunction<P> spread;
    private final ToDoubleFunction<P> speed;

    public FragmentingBehavior(MunitionPropertyResolver<P> properties, ProjectileType<F> fragmentType, ToIntFunction<P> count,
                               ToDoubleFunction<P> spread, ToDoubleFunction<P> speed) {
        super(properties);
        this.fragmentType = fragmentType;
        this.count = count;
        this.spread = spread;
        this.speed = speed;
    }

    @Override
    protected void detonate(ProjectileServerContext<? extends S> context) {
        ProjectileInstance round = context.projectile();
        P props = properties.resolve(round);
        Vec3 velocity = round.velocity();
        Vec3 heading = velocity.lengthSqr() > 1.0E-12D ? velocity.normalize() : new Vec3(0.0D, -1.0D, 0.0D);
        RandomSource random = context.level().random;
        double width = spread.applyAsDouble(props);
        for (int i = 0; i < count.applyAsInt(props); i++) {
            Vec3 direction = heading.add(random.nextGaussian() * width, random.nextGaussian() * width, random.nextGaussian() * width).normalize();
            ShaolibProjectiles.spawn(context.level(), fragmentType, round.position(),
                    velocity.add(direction.scale(speed.applyAsDouble(props))), ProjectileSpawnInitializer.instance(pellet -> {
                    }));
        }
        super.detonate(context);
    }
}
