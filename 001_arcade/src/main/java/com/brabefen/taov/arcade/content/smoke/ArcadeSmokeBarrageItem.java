/*
 * Throws a horizontal fan of five simulated smoke shells from in front of the player's eyes. Each
 * shell gets a landing point, and the host's smoke-cloud service spawns a cloud there. Each shell
 * moves in straight segments, one per tick, under a constant downward pull. A world-only raycast
 * on each segment finds the first block it strikes. The barrage runs only on the server. The
 * 10-tick cooldown is applied even when no host is found and no smoke appears.
 */
package com.brabefen.taov.arcade.content.smoke;

import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.core.foundation.server.effect.MinecraftSmokeCloudService;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ArcadeSmokeBarrageItem extends Item {
    public static final String ID = "smoke_barrage";
    private static final int COOLDOWN_TICKS = 10;
    private static final int ARC_COUNT = 5;
    private static final int MAX_FLIGHT_TICKS = 20;
    private static final double ANGLE_STEP_DEGREES = 10.0;
    private static final double INITIAL_SPEED = 2.0;
    private static final double GRAVITY_PER_TICK = 0.05;
    private static final double START_FORWARD_OFFSET = 1.25;
    /**
     * A look vector shorter than this squared length cannot be normalized, so no barrage is
     * thrown.
     */
    private static final double MIN_DIRECTION_LENGTH_SQ = 1.0E-9;
    /**
     * The WORLD_ONLY target mode means the arcs stop on blocks, not on entities.
     */
    private static final RaycastOptions RAYCAST_OPTIONS = RaycastOptions.builder()
            .targetMode(RaycastTargetMode.WORLD_ONLY)
            .build();

    public ArcadeSmokeBarrageItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            ArcadeServerHosts.find(serverLevel.getServer()).ifPresent(host ->
                    spawnBarrage(serverLevel, serverPlayer, host.smokeClouds()));
            // The cooldown is outside the host lookup, so every server use is throttled whether or
            // not smoke spawns.
            serverPlayer.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
            return InteractionResultHolder.success(stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    private static void spawnBarrage(ServerLevel level, ServerPlayer player, MinecraftSmokeCloudService smokeClouds) {
        Vec3 look = player.getLookAngle();
        if (look.lengthSqr() < MIN_DIRECTION_LENGTH_SQ) {
            return;
        }
        look = look.normalize();
        // The arcs start 1.25 blocks ahead of the eyes rather than at them.
        Vec3 origin = player.getEyePosition().add(look.scale(START_FORWARD_OFFSET));
        // With ARC_COUNT 5 the center index is 2.0, so i = 0..4 gives yaw offsets of -20, -10, 0,
        // 10 and 20 degrees, which fans the shells evenly around the look direction.
        double centerIndex = (ARC_COUNT - 1) / 2.0;
        for (int i = 0; i < ARC_COUNT; i++) {
            double angle = (i - centerIndex) * ANGLE_STEP_DEGREES;
            Vec3 direction = rotateYaw(look, angle);
            // Speed is 2.0 blocks per tick, so the first segment of each arc is 2 blocks long.
            Vec3 velocity = direction.scale(INITIAL_SPEED);
            traceArc(level, origin, velocity).ifPresent(landing ->
                    smokeClouds.spawn(
                            level,
                            landing,
                            12.0,
                            400,
                            256,
                            0xFF7A7A72,
                            0.98F
                    ));
        }
    }

    /**
     * Integrates the flight one tick at a time for at most 20 ticks. Each step raycasts the
     * segment from the previous point to the next point, and returns where that segment strikes a
     * block. If nothing is hit, it returns the point reached after the last step, even in mid-air,
     * so the result is always present.
     */
    private static Optional<Vec3> traceArc(ServerLevel level, Vec3 origin, Vec3 initialVelocity) {
        Vec3 previous = origin;
        Vec3 velocity = initialVelocity;
        for (int tick = 0; tick < MAX_FLIGHT_TICKS; tick++) {
            Vec3 next = previous.add(velocity);
            ShaolibBlockHitResult hit = ShaolibRaycasts.raycast(level, previous, next, RAYCAST_OPTIONS);
            if (hit.shaolibType() == ShaolibHitResultType.HIT) {
                return Optional.of(hit.getLocation());
            }
            previous = next;
            // Gravity is applied after the step, so the first segment is straight along the launch
            // direction. The vertical speed then drops by 0.05 per tick, which is 1.0 lower after
            // 20 ticks.
            velocity = velocity.add(0.0, -GRAVITY_PER_TICK, 0.0);
        }
        return Optional.of(previous);
    }

    /**
     * Rotates around the vertical axis and keeps y, so pitch is preserved; for example (0,0,1)
     * rotated 90 degrees gives (-sin, 0, cos) = (-1, 0, 0).
     */
    private static Vec3 rotateYaw(Vec3 direction, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(
                direction.x * cos - direction.z * sin,
                direction.y,
                direction.x * sin + direction.z * cos
        ).normalize();
    }
}
