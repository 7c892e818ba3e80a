/*
 * Rocket visuals on the client side: each tick it extends a smoke trail from the exhaust point,
 * and each frame it draws the exhaust flame. Both happen only while the rocket is not embedded, is
 * in a flying fuze state, and is younger than the subclass's thrust duration. Subclasses supply
 * that duration and a RocketExhaustLayout. The layout's smoke origin, rotated by the projectile's
 * orientation, gives the world point passed to RocketTrailClientService. The per-projectile
 * TaovRocketClientState remembers the previous exhaust point, so the trail is begun once and then
 * extended segment by segment until it is detached.
 */
package com.brabefen.taov.weapons.munitions.client.rocket;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.munitions.config.properties.EffectMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;
import com.brabefen.shaolib.munitions.projectile.client.MunitionClientState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.projectile.client.ClientProjectileContext;
import com.brabefen.shaolib.projectile.client.ClientProjectileRenderContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

abstract class AbstractRocketVisualClientBehavior<P extends MunitionProperties & EffectMunitionProperties>
        extends CbcShellBlockModelProjectileClientBehavior<P> {

    protected AbstractRocketVisualClientBehavior(MunitionPropertyType<P> properties, CbcShellClientSpec<P> spec) {
        super(properties, spec);
    }

    @Override
    public MunitionClientState createState(ClientProjectileContext context, ProjectileInstance instance) {
        // Every state this behaviour later receives is cast to TaovRocketClientState by
        // rocketState, so it must be the object created here.
        return new TaovRocketClientState();
    }

    @Override
    public void tick(ClientProjectileContext context, ProjectileInstance instance, MunitionClientState state) {
        super.tick(context, instance, state);

        TaovRocketClientState rocketState = rocketState(state);
        P properties = properties(instance);
        // Thrust ending and disabled trail smoke both detach the trail; detachTrail returns early
        // once nothing is attached, so calling it on every later tick only costs the check.
        if (!isProducingExhaust(instance, properties) || !properties.effects().trailSmoke()) {
            detachTrail(context, instance, rocketState);
            return;
        }

        RocketExhaustLayout layout = exhaustLayout(properties);
        // A projectile without a synced orientation points along its velocity instead.
        Quaterniond orientation = instance.orientation()
                .orElseGet(() -> MunitionProjectileUtil.orientationFromVelocity(instance.velocity()));
        // The smoke point uses the whole-tick age, while render uses age plus partial ticks, so a
        // rotating layout is sampled at tick boundaries here.
        Vec3 exhaustPosition = localToWorld(instance.position(), orientation, layout.smokeOrigin(instance.ageTicks()));
        Vec3 previousExhaustPosition = rocketState.previousNozzle();
        // With no stored point (first exhaust tick, or after the anchor was reset) a new trail is
        // begun; otherwise a segment joins last tick's point to this one.
        if (previousExhaustPosition == null) {
            RocketTrailClientService.begin(context.level(), instance.id(), exhaustPosition);
        } else {
            RocketTrailClientService.append(context.level(), instance.id(), previousExhaustPosition, exhaustPosition);
        }
        // The point is stored as the start of next tick's segment.
        rocketState.attachTrail(exhaustPosition);
    }

    @Override
    public void render(ClientProjectileRenderContext context, ProjectileInstance instance, MunitionClientState state) {
        super.render(context, instance, state);

        P properties = properties(instance);
        if (!isProducingExhaust(instance, properties)) {
            return;
        }

        Vec3 renderPosition = renderPosition(context, instance);
        Quaterniond orientation = renderOrientation(context, instance)
                .orElseGet(() -> MunitionProjectileUtil.orientationFromVelocity(instance.velocity()));
        // Adding partial ticks lets the flicker and the cross roll move smoothly between ticks;
        // the flame is drawn even when trail smoke is disabled.
        double animationTicks = instance.ageTicks() + context.partialTicks();
        RocketExhaustRenderer.render(context, renderPosition, orientation, exhaustLayout(properties), animationTicks, instance.id());
    }

    @Override
    public void onMotionSync(
            ClientProjectileContext context,
            ProjectileInstance instance,
            MunitionClientState state,
            boolean reset
    ) {
        super.onMotionSync(context, instance, state, reset);
        // Only a reset sync touches the trail anchor; ordinary syncs leave the stored point in
        // place.
        if (reset) {
            rocketState(state).resetTrailAnchor();
        }
    }

    @Override
    public void onRemove(ClientProjectileContext context, ProjectileInstance instance, MunitionClientState state, String reason) {
        super.onRemove(context, instance, state, reason);
        // Removal always detaches, so the trail service does not keep a trail for a projectile
        // that no longer exists.
        detachTrail(context, instance, rocketState(state));
    }

    protected boolean isFlying(ClientProjectileContext context, ProjectileInstance instance, MunitionClientState state) {
        // Context and state are not consulted; the answer depends only on the fuze state value
        // stored on the instance.
        return FuzedShellData.isFlyingState(instance.get(FuzedShellData.STATE));
    }

    /**
     * Exhaust is produced while ageTicks is below this value, so zero or a negative value means
     * the rocket never shows flame or smoke.
     */
    protected abstract int thrustTicks(P properties);

    /**
     * Called on every tick and every render frame, so a layout should be cheap to obtain.
     */
    protected abstract RocketExhaustLayout exhaustLayout(P properties);

    private boolean isProducingExhaust(ProjectileInstance instance, P properties) {
        return !instance.isEmbedded()
                && FuzedShellData.isFlyingState(instance.get(FuzedShellData.STATE))
                && instance.ageTicks() < thrustTicks(properties);
    }

    /**
     * Rotates a rocket-local offset into world space and adds it to the position; for axial(0.5)
     * the local point (0, 0, -0.5) lands half a block behind the nose direction.
     */
    private static Vec3 localToWorld(Vec3 position, Quaterniond orientation, RocketExhaustLayout.LocalPoint point) {
        Vector3d rotated = orientation.transform(new Vector3d(point.x(), point.y(), point.z()));
        return position.add(rotated.x, rotated.y, rotated.z);
    }

    private static TaovRocketClientState rocketState(MunitionClientState state) {
        return (TaovRocketClientState) state;
    }

    private static void detachTrail(
            ClientProjectileContext context,
            ProjectileInstance instance,
            TaovRocketClientState rocketState
    ) {
        // Guards against detaching twice, for example on a tick after thrust ended followed by
        // removal.
        if (!rocketState.trailAttached()) {
            return;
        }
        RocketTrailClientService.detach(context.level(), instance.id());
        rocketState.detachTrail();
    }
}
