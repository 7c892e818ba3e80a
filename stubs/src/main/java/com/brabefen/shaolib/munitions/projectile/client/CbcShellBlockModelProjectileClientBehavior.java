// Stand-in for Shaolib Munitions' CbcShellBlockModelProjectileClientBehavior: shows a munition as a CBC shell block and emits its flight particles.
package com.brabefen.shaolib.munitions.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.EffectMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.projectile.client.ClientProjectileBehavior;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

/** Rendering draws nothing in this host; flight particles go to the client level. */
public class CbcShellBlockModelProjectileClientBehavior<P extends MunitionProperties & EffectMunitionProperties>
        implements ClientProjectileBehavior<MunitionClientState> {
    private final MunitionPropertyResolver<P> propertyResolver;
    private final CbcShellClientSpec<P> spec;

    public CbcShellBlockModelProjectileClientBehavior(MunitionPropertyType<P> propertyType, CbcShellClientSpec<P> spec) {
        this(MunitionPropertyResolver.configured(propertyType), spec);
    }

    public CbcShellBlockModelProjectileClientBehavior(MunitionPropertyResolver<P> propertyResolver, CbcShellClientSpec<P> spec) {
        this.propertyResolver = propertyResolver;
        this.spec = spec;
    }

    @Override
    public MunitionClientState createState(ClientProjectileContext context, ProjectileInstance instance) {
        return new MunitionClientState();
    }

    /** Flight particles while flying and not embedded; the trail velocity is remembered for them. */
    @Override
    public void tick(ClientProjectileContext context, ProjectileInstance instance, MunitionClientState state) {
        state.advance(instance.position(), trailVelocity(context, instance, state));
        if (isFlying(context, instance, state) && !isEmbedded(context, instance, state)) {
            spec.flightParticles().emit(context, instance, state, properties(instance));
        }
    }

    @Override
    public void render(ClientProjectileRenderContext context, ProjectileInstance instance, MunitionClientState state) {
    }

    @Override
    public void onMotionSync(ClientProjectileContext context, ProjectileInstance instance, MunitionClientState state, boolean reset) {
        if (reset) {
            state.reset();
        }
    }

    @Override
    public void onRemove(ClientProjectileContext context, ProjectileInstance instance, MunitionClientState state, String reason) {
    }

    protected P properties(ProjectileInstance instance) {
        return propertyResolver.resolve(instance);
    }

    /** The position partialTicks into the current tick, stepping back along the velocity. */
    protected Vec3 renderPosition(ClientProjectileRenderContext context, ProjectileInstance instance) {
        return instance.position().subtract(instance.velocity().scale(1.0D - context.partialTicks()));
    }

    protected Optional<Quaterniond> renderOrientation(ClientProjectileRenderContext context, ProjectileInstance instance) {
        return instance.orientation();
    }

    protected boolean isFlying(ClientProjectileContext context, ProjectileInstance instance, MunitionClientState state) {
        return FuzedShellData.isFlyingState(instance.get(FuzedShellData.STATE));
    }

    protected boolean isEmbedded(ClientProjectileContext context, ProjectileInstance instance, MunitionClientState state) {
        return instance.isEmbedded();
    }

    protected Vec3 trailVelocity(ClientProjectileContext context, ProjectileInstance instance, MunitionClientState state) {
        return instance.velocity();
    }

    protected boolean shouldRenderBlock(ClientProjectileRenderContext context, ProjectileInstance instance, MunitionClientState state) {
        return !instance.isEmbedded() || FuzedShellData.isFlyingState(instance.get(FuzedShellData.STATE));
    }
}
