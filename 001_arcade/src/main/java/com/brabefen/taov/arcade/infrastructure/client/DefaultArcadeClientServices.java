/*
 * Client-side default for the arcade services. Commands go to the server as one payload per
 * envelope, body poses are delegated to the static ArcadeClientBodyPoseCache, and render views are
 * read from the physics render layer in the current dimension. Each accessor returns the same
 * object on every call. As a result, callers of one instance share its destroy notice store, and
 * the pose subscriptions are shared through the static cache by every instance.
 */
package com.brabefen.taov.arcade.infrastructure.client;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ArcadeClientServices;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientBodyPoseService;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientBodyRenderLookup;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientBodyRenderView;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientCommandSender;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientModelAabb;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundArcadeClientCommandPayload;
import com.brabefen.taov.arcade.runtime.match.state.BodyTransformSnapshot;
import com.brabefen.taov.arcade.runtime.session.client.ClientActorDestroyNoticeStore;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.primitives.AABBic;

final class DefaultArcadeClientServices implements ArcadeClientServices {
    /**
     * Each envelope becomes exactly one serverbound payload, sent straight away with no batching.
     */
    private final ClientCommandSender commands = envelope ->
            PacketDistributor.sendToServer(new ServerboundArcadeClientCommandPayload(envelope));
    /**
     * A thin adapter over static state, so setting subscriptions replaces the cache's single
     * shared set.
     */
    private final ClientBodyPoseService bodyPoses = new ClientBodyPoseService() {
        @Override
        public void setSubscriptions(Collection<UUID> bodyIds) {
            ArcadeClientBodyPoseCache.setSubscriptions(bodyIds);
        }

        @Override
        public Optional<BodyTransformSnapshot> transform(UUID bodyId) {
            return ArcadeClientBodyPoseCache.transform(bodyId);
        }
    };
    /**
     * Owned by this instance, and handed out unchanged by destroyNotices.
     */
    private final ClientActorDestroyNoticeStore destroyNotices = new ClientActorDestroyNoticeStore();
    /**
     * Bound to renderView, so each lookup reads the current level when it is called, not when the
     * instance was built.
     */
    private final ClientBodyRenderLookup bodyRenderLookup = this::renderView;

    @Override
    public ClientCommandSender commands() {
        return commands;
    }

    @Override
    public ClientBodyPoseService bodyPoses() {
        return bodyPoses;
    }

    @Override
    public ClientBodyRenderLookup bodyRenderLookup() {
        return bodyRenderLookup;
    }

    @Override
    public ClientActorDestroyNoticeStore destroyNotices() {
        return destroyNotices;
    }

    /**
     * The body id is scoped to the current level's dimension. The result is empty without a level
     * or id, and also when the physics view is unavailable or marked as ground. Otherwise the JOML
     * position becomes a Vec3 and the integer model box is copied into ClientModelAabb.
     */
    private Optional<ClientBodyRenderView> renderView(UUID bodyId, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || bodyId == null) {
            return Optional.empty();
        }
        return SynaxisClientPhysics.readRender(new BodyId(minecraft.level.dimension(), bodyId), partialTick)
                .filter(view -> view.available() && !view.ground())
                .map(view -> new ClientBodyRenderView(
                        bodyId,
                        new Vec3(view.positionWorld().x(), view.positionWorld().y(), view.positionWorld().z()),
                        modelBounds(view.modelAABBic())
                ));
    }

    /**
     * Copies the six integer bounds components unchanged, min first and then max.
     */
    private static ClientModelAabb modelBounds(AABBic bounds) {
        return new ClientModelAabb(
                bounds.minX(),
                bounds.minY(),
                bounds.minZ(),
                bounds.maxX(),
                bounds.maxY(),
                bounds.maxZ()
        );
    }
}
