/*
 * Carries a scope's provider binding through blueprint save and placement. save copies the default
 * tag and marks it. When the provider block and the provider body's sub-level are both in the
 * blueprint and report the same sub-level id, it also writes refs to both and the provider
 * direction. afterLoadBlockEntity acts only on marked tags: it clears the provider, then rebuilds
 * it from the placed sub-level UUID, the mapped block position and the direction. If any piece is
 * missing, mismatched or fails to map, the binding stays cleared.
 */
package com.brabefen.taov.weapons.infrastructure.sable.scope;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.weapons.content.scope.ScopeBlockEntity;
import com.brabefen.taov.weapons.content.scope.ScopeProviderBinding;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSubLevelRef;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.compat.BlueprintRefTags;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

final class ScopeBlueprintMapper implements SableBlueprintBlockMapper {
    /**
     * Every scope tag saved here gets this marker, even one without provider refs. On load it
     * tells this mapper to clear any binding, so a scope never keeps a provider pointing into the
     * source world.
     */
    private static final String MARKER = "taov_weapons:scope_provider_mapped";
    private static final String PROVIDER_BLOCK = "taov_weapons:scope_provider_block_ref";
    private static final String PROVIDER_SUBLEVEL = "taov_weapons:scope_provider_sublevel_ref";
    private static final String SUBLEVEL_ID = "sub_level_id";
    private static final String SOURCE_UUID = "source_uuid";
    private static final String DIRECTION = "direction";

    @Override
    public @Nullable CompoundTag save(BlueprintBlockSaveContext context, @Nullable CompoundTag defaultTag) {
        // A null default tag, or a block entity that is not a scope, passes through untouched and
        // gets no marker.
        if (defaultTag == null || !(context.blockEntity() instanceof ScopeBlockEntity scope)) {
            return defaultTag;
        }

        ScopeProviderBinding provider = scope.provider();
        Optional<BlueprintBlockRef> blockRef = context.blockRef(provider.modelPos());
        Optional<BlueprintSubLevelRef> subLevelRef = context.subLevelRef(provider.bodyId().id());

        // Works on a copy, so the caller's defaultTag keeps its original contents.
        CompoundTag tag = defaultTag.copy();
        tag.putBoolean(MARKER, true);

        // Only serialize the provider if both the block and its sub-level are part of the blueprint
        if (blockRef.isEmpty() || subLevelRef.isEmpty()) {
            return tag;
        }
        // The provider block must lie in the same sub-level as the referenced body
        if (blockRef.get().subLevelId() == subLevelRef.get().subLevelId()) {
            tag.put(PROVIDER_BLOCK, BlueprintRefTags.write(blockRef.get()));

            CompoundTag subLevelTag = new CompoundTag();
            // The sub-level id is stored beside the UUID so load can reject a block ref whose
            // sub-level does not match it.
            subLevelTag.putInt(SUBLEVEL_ID, subLevelRef.get().subLevelId());
            subLevelTag.putUUID(SOURCE_UUID, subLevelRef.get().sourceUuid());
            tag.put(PROVIDER_SUBLEVEL, subLevelTag);

            // Written as the serialized name and read back with Direction.byName, which yields
            // null for an unrecognised name and so ends load with no provider.
            tag.putString(DIRECTION, provider.direction().getSerializedName());
        }

        return tag;
    }

    @Override
    public void afterLoadBlockEntity(
            BlueprintBlockPlaceContext context,
            BlockEntity blockEntity,
            CompoundTag loadedTag
    ) {
        if (!(blockEntity instanceof ScopeBlockEntity scope) || !loadedTag.getBoolean(MARKER)) {
            return;
        }

        // Clearing first means every return below leaves the scope either unbound or bound to
        // mapped placed values, never to saved source values.
        scope.clearProvider();

        Optional<BlueprintBlockRef> blockRef = BlueprintRefTags.read(loadedTag, PROVIDER_BLOCK);

        // Without both references the provider binding stays cleared
        if (blockRef.isEmpty() || !loadedTag.contains(PROVIDER_SUBLEVEL, Tag.TAG_COMPOUND)) {
            scope.setChanged();
            return;
        }

        CompoundTag subLevelTag = loadedTag.getCompound(PROVIDER_SUBLEVEL);
        // Rejects sub-level data that lacks the source UUID or whose stored id disagrees with the
        // block ref's sub-level. This repeats the save-time same-sub-level rule against edited or
        // partial tags.
        if (!subLevelTag.hasUUID(SOURCE_UUID) || subLevelTag.getInt(SUBLEVEL_ID) != blockRef.get().subLevelId()) {
            scope.setChanged();
            return;
        }

        // Translates the saved source sub-level UUID and block ref into their placed counterparts.
        // A null from either call means the target could not be mapped.
        UUID placedBodyId = context.mapSubLevel(subLevelTag.getUUID(SOURCE_UUID));
        BlockPos placedProviderPos = context.mapBlock(blockRef.get());
        Direction direction = Direction.byName(loadedTag.getString(DIRECTION));

        if (placedBodyId == null || placedProviderPos == null || direction == null) {
            scope.setChanged();
            return;
        }

        // The new body id takes its dimension from the level being placed into, not from the saved
        // data.
        scope.setProvider(new ScopeProviderBinding(
                new BodyId(context.level().dimension(), placedBodyId),
                placedProviderPos,
                direction
        ));
        scope.setChanged();
    }
}
