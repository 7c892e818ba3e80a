// Stand-in for Shaolib Munitions' CbcShellClientSpec: which CBC shell block a munition looks like and the particles it leaves in flight.
package com.brabefen.shaolib.munitions.projectile.client;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.EffectMunitionProperties;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class CbcShellClientSpec<P> {
    private final ResourceLocation blockId;
    private final Supplier<BlockState> fallbackBlockState;
    private final FlightParticles<? super P> flightParticles;

    private CbcShellClientSpec(ResourceLocation blockId, Supplier<BlockState> fallbackBlockState, FlightParticles<? super P> flightParticles) {
        this.blockId = blockId;
        this.fallbackBlockState = fallbackBlockState;
        this.flightParticles = flightParticles;
    }

    /** Looks like the block registered as blockId, or the fallback while it is not registered; leaves a smoke trail when the effects ask for one. */
    public static <P> CbcShellClientSpec<P> cbc(ResourceLocation blockId, Supplier<BlockState> fallbackBlockState) {
        return new CbcShellClientSpec<>(blockId, fallbackBlockState, CbcShellClientSpec::smokeTrail);
    }

    public <Q extends P> CbcShellClientSpec<Q> withFlightParticles(FlightParticles<? super Q> particles) {
        return new CbcShellClientSpec<>(blockId, fallbackBlockState, particles);
    }

    /** Keeps the current flight particles and adds these after them. */
    public <Q extends P> CbcShellClientSpec<Q> appendFlightParticles(FlightParticles<? super Q> particles) {
        FlightParticles<? super P> current = flightParticles;
        return new CbcShellClientSpec<Q>(blockId, fallbackBlockState, (context, projectile, state, properties) -> {
            current.emit(context, projectile, state, properties);
            particles.emit(context, projectile, state, properties);
        });
    }

    public ResourceLocation blockId() {
        return blockId;
    }

    public BlockState blockState() {
        Block block = BuiltInRegistries.BLOCK.get(blockId);
        return block == null ? fallbackBlockState.get() : block.defaultBlockState();
    }

    public FlightParticles<? super P> flightParticles() {
        return flightParticles;
    }

    private static void smokeTrail(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state, Object properties) {
        if (properties instanceof EffectMunitionProperties effects && effects.effects().trailSmoke()) {
            Vec3 at = projectile.position();
            Vec3 drift = state.trailVelocity().scale(-0.05D);
            context.level().addParticle(ParticleTypes.SMOKE, at.x, at.y, at.z, drift.x, drift.y, drift.z);
        }
    }

    @FunctionalInterface
    public interface FlightParticles<P> {
        void emit(ClientProjectileContext context, ProjectileInstance projectile, MunitionClientState state, P properties);
    }
}
