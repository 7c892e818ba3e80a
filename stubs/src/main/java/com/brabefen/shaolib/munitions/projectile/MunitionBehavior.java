// Stand-in for Shaolib Munitions' shared munition behaviour: fuze timing, block penetration, hit events and detonation.
package com.brabefen.shaolib.munitions.projectile;

import com.brabefen.shaolib.api.block.BlockMassSnapshot;
import com.brabefen.shaolib.api.explosion.ShaolibExplosions;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.event.ProjectileHitEvent;
import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;
import com.brabefen.shaolib.api.projectile.transientdata.ProjectileTransients;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.munitions.api.penetration.BodyPenetrationResistanceModifierContext;
import com.brabefen.shaolib.munitions.api.penetration.BodyPenetrationResistanceModifierServices;
import com.brabefen.shaolib.munitions.api.penetration.ProjectilePenetrationBlockDestroyEvent;
import com.brabefen.shaolib.munitions.config.properties.BallisticMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.EffectMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ExplosionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.fuze.MunitionFuzeItem;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The round breaks a struck block whose hardness, scaled for body blocks by the installed
 * modifier, is at most its penetration, unless the destroy event is cancelled; the hit reports the
 * broken block with its mass. An inert round (no explosion) that broke the block goes on through
 * it while it has penetrations left. Otherwise the round stops there, so a round with an explosion
 * (HE, guided missiles) stops at its first hit: with no fuze or an impact fuze it detonates (after
 * the fuze delay, embedded), a timed fuze keeps it embedded until its time. Detonation explodes
 * with the properties' explosion power.
 */
public class MunitionBehavior<S extends FuzedShellState, P extends MunitionProperties> implements ProjectileType.Behavior<S> {
    protected final MunitionPropertyResolver<P> properties;

    public MunitionBehavior(MunitionPropertyResolver<P> properties) {
        this.properties = properties;
    }

    @Override
    public void tick(ProjectileServerContext<? extends S> context) {
        FuzedShellState state = context.state();
        ProjectileInstance projectile = context.projectile();
        projectile.set(FuzedShellData.TRAIL_VELOCITY, projectile.velocity());
        ItemStack fuze = state.fuze();
        if (!state.fuzeTriggered() && fuze.getItem() instanceof MunitionFuzeItem item && item.triggersInFlight(fuze, context.level(), projectile)) {
            state.setFuzeTriggered(true);
            state.setFuzeCountdownTicks(0);
        }
        if (state.fuzeTriggered()) {
            if (state.fuzeCountdownTicks() <= 0) {
                detonate(context);
            } else {
                state.setFuzeCountdownTicks(state.fuzeCountdownTicks() - 1);
            }
        }
    }

    @Override
    public boolean onBlockHit(ProjectileServerContext<? extends S> context, ShaolibBlockHitResult hit) {
        ServerLevel level = context.level();
        ProjectileInstance projectile = context.projectile();
        FuzedShellState state = context.state();
        P props = properties.resolve(projectile);
        BlockPos pos = hit.localBlockPos();
        BlockState block = level.getBlockState(pos);
        Optional<UUID> body = hit.bodyId();
        ProjectileHitEvent.Kind kind = body.isPresent() ? ProjectileHitEvent.Kind.BODY_BLOCK : ProjectileHitEvent.Kind.WORLD_BLOCK;
        Vec3 impactVelocity = projectile.velocity();
        Optional<BlockMassSnapshot> destroyed = Optional.empty();
        if (breaks(level, pos, block, body, projectile, props)) {
            BlockMassSnapshot snapshot = BlockMassSnapshot.of(level, pos);
            if (!NeoForge.EVENT_BUS.post(new ProjectilePenetrationBlockDestroyEvent(level, pos, block, body, projectile.id())).isCanceled()) {
                level.destroyBlock(pos, false);
                destroyed = Optional.of(snapshot);
            }
        }
        if (destroyed.isPresent() && !explosive(props) && state.penetrations() < props.impact().maxPenetrations()) {
            state.countPenetration();
            projectile.setVelocity(impactVelocity.scale(1.0D - props.impact().penetrationSpeedLoss()));
            projectile.set(FuzedShellData.STATE, FuzedShellData.STATE_PENETRATING);
            NeoForge.EVENT_BUS.post(new ProjectileHitEvent(level, projectile.id(), kind, ProjectileHitEvent.ImpactResult.PENETRATED,
                    pos, body, destroyed, impactVelocity));
            return true;
        }
        NeoForge.EVENT_BUS.post(new ProjectileHitEvent(level, projectile.id(), kind, ProjectileHitEvent.ImpactResult.STOPPED,
                pos, body, destroyed, impactVelocity));
        projectile.setPosition(hit.worldLocation());
        ItemStack fuze = state.fuze();
        int delay = fuze.getItem() instanceof MunitionFuzeItem item ? item.impactDelayTicks(fuze) : 0;
        if (delay == 0) {
            detonate(context);
            return false;
        }
        projectile.setVelocity(Vec3.ZERO);
        projectile.setEmbedded(true);
        projectile.set(FuzedShellData.STATE, FuzedShellData.STATE_EMBEDDED);
        if (delay > 0 && !state.fuzeTriggered()) {
            state.setFuzeTriggered(true);
            state.setFuzeCountdownTicks(delay);
        }
        return false;
    }

    /** Explodes with the properties' explosion (if any) and removes the projectile. */
    protected void detonate(ProjectileServerContext<? extends S> context) {
        ProjectileInstance projectile = context.projectile();
        projectile.set(FuzedShellData.STATE, FuzedShellData.STATE_DETONATED);
        if (properties.resolve(projectile) instanceof EffectMunitionProperties effects && effects.effects().explosion().power() > 0.0F) {
            ExplosionProperties explosion = effects.effects().explosion();
            ShaolibExplosions.explode(context.level(), projectile.position(), explosion.power(), !explosion.noBlockDamage(), Optional.of(trace(context)));
        }
        context.handle().remove("detonated");
    }

    protected static ProjectileTraceSnapshot trace(ProjectileServerContext<?> context) {
        ProjectileInstance projectile = context.projectile();
        return new ProjectileTraceSnapshot(projectile.id(), projectile.typeId(), projectile.position(), projectile.velocity(),
                ProjectileTransients.tagCopy(projectile.id()));
    }

    private static boolean explosive(MunitionProperties props) {
        return props instanceof EffectMunitionProperties effects && effects.effects().explosion().power() > 0.0F;
    }

    private boolean breaks(ServerLevel level, BlockPos pos, BlockState block, Optional<UUID> body, ProjectileInstance projectile, P props) {
        float hardness = block.getDestroySpeed(level, pos);
        if (hardness < 0.0F || !(props instanceof BallisticMunitionProperties ballistic)) {
            return false;
        }
        double resistance = body.map(id -> BodyPenetrationResistanceModifierServices.multiplier(
                new BodyPenetrationResistanceModifierContext(level, id, pos, projectile.id()))).orElse(1.0D);
        return hardness * resistance <= ballistic.ballistics().penetration();
    }
}
