/*
 * Client-side rendering behaviour for the dynamic APHE shells, built on the block-model shell
 * renderer. The constructor hands the superclass the property resolver and a client spec made from
 * the projectile block id with the dispenser's default block state supplier. Each hook reads
 * synced shell data from the projectile instance: the fuzed shell state decides flying, embedded
 * and whether the block model is drawn, and the trail velocity comes straight from its own data
 * field. None of the hooks read the context or client state arguments they receive.
 */
package com.brabefen.taov.weapons.munitions;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.EffectMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class DynamicApheClientBehavior<P extends MunitionProperties & EffectMunitionProperties>
        extends CbcShellBlockModelProjectileClientBehavior<P> {

    public DynamicApheClientBehavior(
            final MunitionPropertyResolver<P> propertyResolver,
            final ResourceLocation projectileBlockId) {
        super(
                propertyResolver,
                CbcShellClientSpec.cbc(projectileBlockId, Blocks.DISPENSER::defaultBlockState)
        );
    }

    protected boolean isFlying(
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final MunitionClientState state) {
        // Flying is delegated entirely to the shared shell data check on the current state value.
        return FuzedShellData.isFlyingState(projectile.get(FuzedShellData.STATE));
    }

    protected boolean isEmbedded(
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final MunitionClientState state) {
        // Either the state value 6 or the instance's own embedded flag is enough; the two sources
        // are ORed.
        return projectile.get(FuzedShellData.STATE) == 6
                || projectile.isEmbedded();
    }

    protected Vec3 trailVelocity(
            final ClientProjectileContext context,
            final ProjectileInstance projectile,
            final MunitionClientState state) {
        // Trail velocity is the synced value, not derived from position changes on the client.
        return projectile.get(FuzedShellData.TRAIL_VELOCITY);
    }

    @Override
    protected boolean shouldRenderBlock(
            final ClientProjectileRenderContext context,
            final ProjectileInstance projectile,
            final MunitionClientState state) {
        // The block model is hidden only while the state value equals 3; every other state draws
        // it.
        return projectile.get(FuzedShellData.STATE) != 3;
    }
}
