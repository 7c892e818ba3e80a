/*
 * Defines the persistent floater attachment type for physics bodies and registers it once, with
 * its serializer for saving and for blueprint cloning. The static helpers read, create or update a
 * body's floater count. Every helper returns empty or does nothing for the ground body or when the
 * attachment access does not support the type. buoyancyFactor turns a floater count and a body
 * mass into a multiplier from 1 to 5.
 */
package com.brabefen.taov.weapons.content.helm;

import com.brabefen.synaxis.compat.sableblueprint.attachment.BodyAttachmentBlueprintMapper;
import com.brabefen.synaxis.compat.sableblueprint.attachment.BodyAttachmentBlueprintMappers;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentAccess;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;
import com.brabefen.synaxis.foundation.physics.sable.attachment.SableAttachmentBindings;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;

public final class PlayerHelmFloaterAttachments {
    public static final BodyAttachmentType<PlayerHelmFloaterAttachment> TYPE =
            BodyAttachmentType.<PlayerHelmFloaterAttachment>builder(
                            TaovWeapons.id("player_helm_floaters"),
                            PlayerHelmFloaterAttachment.class
                    )
                    .persistentLifetime()
                    .factory(PlayerHelmFloaterAttachment::new)
                    .build();

    private static boolean registered;

    private PlayerHelmFloaterAttachments() {
    }

    /**
     * synchronized together with the flag, so repeated or concurrent calls bind the type only
     * once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        SableAttachmentBindings.persistentType(TYPE, PlayerHelmFloaterAttachmentSerializer.INSTANCE);
        BodyAttachmentBlueprintMappers.register(
                TYPE,
                BodyAttachmentBlueprintMapper.rawClone(PlayerHelmFloaterAttachmentSerializer.INSTANCE)
        );
        registered = true;
    }

    /**
     * Unlike getOrCreate, this never creates an attachment.
     */
    public static Optional<PlayerHelmFloaterAttachment> get(@NotNull BodyId bodyId) {
        BodyAttachmentAccess access = SynaxisPhysics.attachments();
        if (bodyId.isGround() || !access.supports(TYPE)) {
            return Optional.empty();
        }
        return access.get(bodyId, TYPE);
    }

    public static Optional<PlayerHelmFloaterAttachment> getOrCreate(@NotNull BodyId bodyId) {
        BodyAttachmentAccess access = SynaxisPhysics.attachments();
        if (bodyId.isGround() || !access.supports(TYPE)) {
            return Optional.empty();
        }
        return access.getOrCreate(bodyId, TYPE);
    }

    public static void add(@NotNull BodyId bodyId, int amount) {
        // Adding zero returns early, so no attachment is created and nothing is marked dirty.
        if (amount == 0) {
            return;
        }
        getOrCreate(bodyId).ifPresent(attachment -> {
            attachment.add(amount);
            // The body is flagged dirty after the change, so the attachment system sees the new
            // count.
            SynaxisPhysics.attachments().markDirty(bodyId, TYPE);
        });
    }

    public static int count(@NotNull BodyId bodyId) {
        // A body with no attachment counts as 0 floaters.
        return get(bodyId).map(PlayerHelmFloaterAttachment::floaterCount).orElse(0);
    }

    public static void setCount(@NotNull BodyId bodyId, int count) {
        getOrCreate(bodyId).ifPresent(attachment -> {
            attachment.setFloaterCount(count);
            SynaxisPhysics.attachments().markDirty(bodyId, TYPE);
        });
    }

    /**
     * Example: mass 60 with 3 floaters gives ratio 3/2 = 1.5 and a factor of 4. Masses up to 30
     * divide by 1, so the ratio equals the floater count. The cap of 5 is reached at ratio 2. No
     * floaters, or a mass that is non-positive or not finite, gives 1.
     */
    public static double buoyancyFactor(double mass, int floaterCount) {
        if (floaterCount <= 0 || mass <= 0.0 || !Double.isFinite(mass)) {
            return 1.0;
        }
        double ratio = floaterCount / Math.max(1.0, mass / 30.0);
        return Math.max(
                1.0,
                Math.min(
                        5.0,
                        1.0 + ratio * 2.0
                )
        );
    }

    public static Optional<BodyId> bodyAt(@NotNull ServerLevel level, @NotNull BlockPos pos) {
        // The ground body is filtered out, so only movable bodies are returned.
        return SynaxisPhysics.bodyAt(level, pos).filter(bodyId -> !bodyId.isGround());
    }
}
