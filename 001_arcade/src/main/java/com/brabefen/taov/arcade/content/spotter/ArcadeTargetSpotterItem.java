/*
 * Lets a player mark a physics body by looking at it. On the server, a body raycast runs 256
 * blocks along the player's look, skipping the non-ground body found at the player's feet. A hit
 * is published to the arcade host as a BodySpottedFact carrying the spotter's UUID, the body id
 * and a world pose of the hit point. A miss, a spot, or a missing host each shows an action-bar
 * message. Every server use adds a 10-tick cooldown.
 */
package com.brabefen.taov.arcade.content.spotter;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyHit;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.runtime.fact.BodySpottedFact;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class ArcadeTargetSpotterItem extends Item {
    public static final String ID = "target_spotter";

    private static final double MAX_RANGE = 256.0;
    private static final int COOLDOWN_TICKS = 10;

    public ArcadeTargetSpotterItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            Optional<PhysicsBodyHit> hit = scan(serverLevel, serverPlayer);
            // A miss still starts the cooldown, so repeated empty scans are throttled like
            // successful ones.
            if (hit.isEmpty()) {
                serverPlayer.displayClientMessage(message("target_spotter.message.no_target"), true);
                serverPlayer.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
                return InteractionResultHolder.success(stack);
            }
            PhysicsBodyHit bodyHit = hit.get();
            ArcadeServerHosts.find(serverLevel.getServer()).ifPresentOrElse(
                    host -> {
                        host.publish(new BodySpottedFact(
                                serverPlayer.getUUID(),
                                bodyHit.bodyId().id(),
                                spotPose(serverLevel, bodyHit)
                        ));
                        serverPlayer.displayClientMessage(message("target_spotter.message.spotted"), true);
                    },
                    () -> serverPlayer.displayClientMessage(Component.literal("Arcade runtime is not active"), true)
            );
            serverPlayer.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
            return InteractionResultHolder.success(stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Builds a ray from the eye position to 256 blocks along the look vector and clips it against
     * physics bodies.
     */
    private static Optional<PhysicsBodyHit> scan(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(MAX_RANGE));
        // The lookup uses the player's feet position, not the eyes. The ground body is filtered
        // out, so excludedBody is null when the player is on the ground or on no body, and is the
        // standing body otherwise; this way a player on a body does not spot the body they are
        // standing on.
        BodyId excludedBody = SynaxisPhysics.bodyAt(level, new Vector3d(player.getX(), player.getY(), player.getZ()))
                .filter(bodyId -> !bodyId.isGround())
                .orElse(null);
        return SynaxisPhysics.spatialQueries().clipBody(
                level,
                new Vector3d(eye.x(), eye.y(), eye.z()),
                new Vector3d(end.x(), end.y(), end.z()),
                excludedBody
        );
    }

    /**
     * The pose records the dimension's resource location as a string plus the world-space hit
     * point, not the body's origin.
     */
    private static WorldPose spotPose(ServerLevel level, PhysicsBodyHit hit) {
        return new WorldPose(
                level.dimension().location().toString(),
                hit.locationWorld().x(),
                hit.locationWorld().y(),
                hit.locationWorld().z()
        );
    }

    private static Component message(String key, Object... args) {
        return TaovArcade.UI_TEXT.text(key, args);
    }
}
