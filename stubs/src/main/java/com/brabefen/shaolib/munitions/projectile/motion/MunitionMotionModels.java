// Stand-in for Shaolib Munitions' MunitionMotionModels: per-tick motion driven by a munition's configured properties.
package com.brabefen.shaolib.munitions.projectile.motion;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.BallisticMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.BallisticsProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.CommandGuidedProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.RocketMotionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.RocketMunitionProperties;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.guided.GuidedMissileState;

import net.minecraft.world.phys.Vec3;

/**
 * Per tick: a rocket motor (while age < thrustTicks) speeds up towards its terminal speed; a guided
 * missile turns towards its target by turnRate x guidance strength and flies at its speed while
 * thrusting; then drag (linear, or quadratic in speed) and gravity (added to y) apply. Units are
 * blocks and ticks.
 */
public final class MunitionMotionModels {
    private MunitionMotionModels() {
    }

    public static <P extends MunitionProperties> ProjectileType.MotionModel configured(MunitionPropertyType<P> type) {
        return configured(MunitionPropertyResolver.configured(type));
    }

    public static <P extends MunitionProperties> ProjectileType.MotionModel configured(MunitionPropertyResolver<P> resolver) {
        return (projectile, state) -> {
            P properties = resolver.resolve(projectile);
            Vec3 velocity = projectile.velocity();
            int age = projectile.ageTicks();
            if (properties instanceof RocketMunitionProperties rocketProperties && age < rocketProperties.rocket().thrustTicks()) {
                RocketMotionProperties rocket = rocketProperties.rocket();
                double speed = velocity.length();
                if (speed > 1.0E-6D && speed < rocket.terminalSpeed()) {
                    velocity = velocity.scale(Math.min(rocket.terminalSpeed(), speed + rocket.thrustAcceleration()) / speed);
                }
            }
            if (properties instanceof CommandGuidedMissileProperties guidedProperties && state instanceof GuidedMissileState guided) {
                CommandGuidedProperties command = guidedProperties.commandGuided();
                Vec3 heading = velocity.lengthSqr() > 1.0E-12D ? velocity.normalize() : guided.targetDirection();
                Vec3 wanted = guided.desiredDirection(projectile.position()).orElse(heading);
                double turn = Math.min(1.0D, command.turnRate() * guided.guidanceStrength());
                Vec3 direction = heading.add(wanted.subtract(heading).scale(turn));
                if (direction.lengthSqr() > 1.0E-12D) {
                    double speed = age < command.thrustTicks() ? command.speed() : velocity.length();
                    velocity = direction.normalize().scale(speed);
                    projectile.setOrientation(MunitionProjectileUtil.orientationFromDirection(direction));
                }
            }
            if (properties instanceof BallisticMunitionProperties ballistic) {
                BallisticsProperties ballistics = ballistic.ballistics();
                double drag = ballistics.quadraticDrag() ? ballistics.drag() * velocity.length() : ballistics.drag();
                velocity = velocity.scale(Math.max(0.0D, 1.0D - drag)).add(0.0D, ballistics.gravity(), 0.0D);
            }
            projectile.setVelocity(velocity);
        };
    }
}
