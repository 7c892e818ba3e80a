/*
 * Ready-made processors that copy settings from an air weapon fire request onto projectiles from
 * the cannon libraries. Each constant first calls base to apply the gravity flag, then a
 * type-specific helper that sets fuze, tracer and lifetime as far as that projectile class
 * supports them. The constants are meant to be wrapped with AirProjectileProcessor.wrap, which
 * supplies the type check before they run.
 */
package com.brabefen.taov.weapons.air;

import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.AbstractDualCannonProjectile;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.FuzedDualCannonProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.AbstractBouncingProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.AbstractRackedRocketProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.FuzedRackedProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.racked_torpedo.RackedTorpedoProjectile;
import com.brabefen.taov.core.airweapon.fire.AirWeaponFireRequest;

import net.minecraft.world.item.ItemStack;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.flak.FlakAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBigCannonProjectile;

public final class CbcAirProjectileProcessors {
    /**
     * The racked rocket constant reuses fuzedRacked, which compiles because the rocket class
     * extends FuzedRackedProjectile.
     */
    public static final AirProjectileProcessor<AbstractRackedRocketProjectile> ROCKET = (request, projectile) -> {
        base(request, projectile);
        fuzedRacked(request, projectile);
        return projectile;
    };

    public static final AirProjectileProcessor<FuzedRackedProjectile> FUZED_RACKED = (request, projectile) -> {
        base(request, projectile);
        fuzedRacked(request, projectile);
        return projectile;
    };

    public static final AirProjectileProcessor<RackedTorpedoProjectile> TORPEDO = (request, projectile) -> {
        base(request, projectile);
        torpedo(request, projectile);
        return projectile;
    };

    public static final AirProjectileProcessor<AbstractBouncingProjectile> BOUNCER = (request, projectile) -> {
        base(request, projectile);
        bouncer(request, projectile);
        return projectile;
    };

    public static final AirProjectileProcessor<AbstractAutocannonProjectile> AUTOCANNON = (request, projectile) -> {
        base(request, projectile);
        autocannon(request, projectile);
        return projectile;
    };

    public static final AirProjectileProcessor<AbstractBigCannonProjectile> BIG_CANNON = (request, projectile) -> {
        base(request, projectile);
        bigCannon(request, projectile);
        return projectile;
    };

    public static final AirProjectileProcessor<AbstractDualCannonProjectile> DUAL_CANNON = (request, projectile) -> {
        base(request, projectile);
        dualCannon(request, projectile);
        return projectile;
    };

    private CbcAirProjectileProcessors() {
    }

    /**
     * Shared first step of every constant: noGravity comes straight from the weapon config.
     */
    public static void base(AirWeaponFireRequest request, AbstractCannonProjectile projectile) {
        projectile.setNoGravity(request.config().noGravity());
    }

    /**
     * Fuze and tracer are copied so that each projectile owns its own stacks instead of sharing
     * the config's.
     */
    public static void fuzedRacked(AirWeaponFireRequest request, FuzedRackedProjectile projectile) {
        projectile.setFuze(copy(request.config().fuzeItem()));
        projectile.setTracer(copy(request.config().tracerItem()));
        projectile.setLifetime(request.config().lifeTime());
    }

    public static void torpedo(AirWeaponFireRequest request, RackedTorpedoProjectile projectile) {
        projectile.setFuze(copy(request.config().fuzeItem()));
        projectile.setTracer(copy(request.config().tracerItem()));
        projectile.setLifetime(request.config().lifeTime());
    }

    public static void bouncer(AirWeaponFireRequest request, AbstractBouncingProjectile projectile) {
        projectile.setFuze(copy(request.config().fuzeItem()));
        projectile.setTracer(copy(request.config().tracerItem()));
        projectile.setLifetime(request.config().lifeTime());
    }

    /**
     * Big cannon shells get no lifetime. A fuze is set only when the shell is a fuzed subtype, so
     * solid and AP shot keep just the tracer.
     */
    public static void bigCannon(AirWeaponFireRequest request, AbstractBigCannonProjectile projectile) {
        projectile.setTracer(copy(request.config().tracerItem()));
        if (projectile instanceof FuzedBigCannonProjectile fuzed) {
            fuzed.setFuze(copy(request.config().fuzeItem()));
        }
    }

    /**
     * Same as bigCannon plus lifetime, with the fuze again limited to the fuzed subtype.
     */
    public static void dualCannon(AirWeaponFireRequest request, AbstractDualCannonProjectile projectile) {
        projectile.setTracer(copy(request.config().tracerItem()));
        projectile.setLifetime(request.config().lifeTime());
        if (projectile instanceof FuzedDualCannonProjectile fuzed) {
            fuzed.setFuze(copy(request.config().fuzeItem()));
        }
    }

    /**
     * Only flak rounds take a fuze stack. The tracer is a flag here, not a stack: an empty tracer
     * item gives setTracer(false), and any tracer item gives true.
     */
    public static void autocannon(AirWeaponFireRequest request, AbstractAutocannonProjectile projectile) {
        if (projectile instanceof FlakAutocannonProjectile flak) {
            flak.setFuze(copy(request.config().fuzeItem()));
        }
        projectile.setTracer(!request.config().tracerItem().isEmpty());
        projectile.setLifetime(request.config().lifeTime());
    }

    /**
     * A null stack becomes ItemStack.EMPTY; anything else is duplicated.
     */
    private static ItemStack copy(ItemStack stack) {
        return stack == null ? ItemStack.EMPTY : stack.copy();
    }
}
