/*
 * Carries a seat marker's seat links and seat view links through a blueprint copy. On save, each
 * world position is turned into a blueprint block reference and each body UUID into a sub-level
 * reference. Any link whose positions or bodies cannot be referenced is left out. On load,
 * afterLoadBlockEntity maps the stored references to the new positions and UUIDs and replaces both
 * link lists on the marker. Body results use a nested Optional: an empty outer value drops the
 * whole link, and an empty inner value means the link has no body.
 */
package com.brabefen.taov.arcade.infrastructure.sable.mount;

import com.brabefen.taov.arcade.content.mount.ArcadeSeatMarkerBlockEntity;
import com.brabefen.taov.arcade.content.mount.SeatMarkerLink;
import com.brabefen.taov.arcade.content.mount.SeatViewLink;
import com.brabefen.taov.arcade.infrastructure.snapshot.ArcadeBodyClusterSnapshot;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSubLevelRef;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.compat.BlueprintRefTags;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Serialises seat links and view links as references rather than raw positions, so they still
 * point at the right blocks once the blueprint is placed somewhere else.
 */
public final class ArcadeSeatMarkerBlueprintMapper implements SableBlueprintBlockMapper {

    /**
     * The two keys for the link lists that this mapper adds to the block entity tag;
     * afterLoadBlockEntity looks for these same keys.
     */
    private static final String SEAT_LINK_REFS = "taov_arcade:seat_marker_link_refs";
    private static final String SEAT_VIEW_LINK_REFS = "taov_arcade:seat_view_link_refs";
    /**
     * The keys below are used inside each link compound, and the same key is used for both the
     * save and the load side of each field.
     */
    private static final String TARGET_REF = "target_ref";
    private static final String SEAT_TARGET_REF = "seat_target_ref";
    private static final String PROVIDER_TARGET_REF = "provider_target_ref";
    private static final String ORIGIN_BASE_REF = "origin_base_ref";
    private static final String SEAT_BODY_REF = "seat_body_ref";
    private static final String PROVIDER_BODY_REF = "provider_body_ref";
    private static final String ORIGIN_BODY_REF = "origin_body_ref";
    private static final String SUB_LEVEL_ID = "sub_level_id";
    private static final String SOURCE_UUID = "source_uuid";
    private static final String MOUNT_ID = "mount_id";
    private static final String GROUP = "group";
    private static final String PRIORITY = "priority";
    private static final String TAGS = "tags";
    private static final String ORIGIN_OFFSET_X = "origin_offset_x";
    private static final String ORIGIN_OFFSET_Y = "origin_offset_y";
    private static final String ORIGIN_OFFSET_Z = "origin_offset_z";
    private static final String CAMERA_RADIUS = "camera_radius";
    private static final String FALLBACK_DIRECTION = "fallback_direction";

    @Override
    public @Nullable CompoundTag save(final BlueprintBlockSaveContext context, final @Nullable CompoundTag defaultTag) {
        // When there is no default tag, or the block entity is not a seat marker, the default tag
        // is passed through unchanged.
        if (defaultTag == null || !(context.blockEntity() instanceof ArcadeSeatMarkerBlockEntity marker)) {
            return defaultTag;
        }

        // The tag is copied so the caller's default tag is not changed, and the body cluster
        // snapshot data is removed from the copy before the link lists are added.
        CompoundTag tag = defaultTag.copy();
        ArcadeBodyClusterSnapshot.stripFromBlockEntityTag(tag);

        ListTag refs = new ListTag();
        for (SeatMarkerLink link : marker.seatLinks()) {
            // If a target has no block reference, for example a block outside the saved region,
            // that link is skipped quietly and not saved.
            Optional<BlueprintBlockRef> ref = context.blockRef(link.targetPos());
            if (ref.isEmpty()) {
                continue;
            }
            refs.add(writeLink(link, ref.get()));
        }
        // The list is written even when it is empty, so on load the key exists and the marker's
        // links are replaced with an empty list.
        tag.put(SEAT_LINK_REFS, refs);
        ListTag viewRefs = new ListTag();
        for (SeatViewLink link : marker.seatViewLinks()) {
            // The sub-level lookup is passed along so body UUIDs can be saved; a link whose body
            // cannot be referenced produces no entry.
            saveViewLink(link, context::blockRef, context::subLevelRef).ifPresent(viewRefs::add);
        }
        tag.put(SEAT_VIEW_LINK_REFS, viewRefs);
        return tag;
    }

    @Override
    public void afterLoadBlockEntity(
            final BlueprintBlockPlaceContext context,
            final BlockEntity blockEntity,
            final CompoundTag loadedTag
    ) {
        // It returns early only when neither list key is present. If just one key is present, the
        // other list reads as empty and still replaces that kind of link on the marker.
        if (!(blockEntity instanceof ArcadeSeatMarkerBlockEntity marker)
                || (!loadedTag.contains(SEAT_LINK_REFS, Tag.TAG_LIST)
                && !loadedTag.contains(SEAT_VIEW_LINK_REFS, Tag.TAG_LIST))) {
            return;
        }

        ArrayList<SeatMarkerLink> links = new ArrayList<>();
        ListTag refs = loadedTag.getList(SEAT_LINK_REFS, Tag.TAG_COMPOUND);
        for (Tag element : refs) {
            if (!(element instanceof CompoundTag linkTag)) {
                continue;
            }
            Optional<BlueprintBlockRef> ref = BlueprintRefTags.read(linkTag, TARGET_REF);
            if (ref.isEmpty()) {
                continue;
            }
            // A null result means the referenced block was not mapped into the placed world, so
            // the link is dropped.
            BlockPos targetPos = context.mapBlock(ref.get());
            if (targetPos == null) {
                continue;
            }
            links.add(readLink(linkTag, targetPos));
        }
        // Seat links are replaced before the view links are read, and the view links are then
        // replaced as a separate step.
        marker.replaceSeatLinksFromBlueprint(links);
        ArrayList<SeatViewLink> viewLinks = new ArrayList<>();
        ListTag viewRefs = loadedTag.getList(SEAT_VIEW_LINK_REFS, Tag.TAG_COMPOUND);
        for (Tag element : viewRefs) {
            if (!(element instanceof CompoundTag linkTag)) {
                continue;
            }
            // Block references are mapped through the context, and sub-level references through
            // the session, to the UUIDs of the placed bodies.
            readMappedViewLink(linkTag, context::mapBlock, ref -> context.session().mapSubLevel(ref))
                    .ifPresent(viewLinks::add);
        }
        marker.replaceSeatViewLinksFromBlueprint(viewLinks);
    }

    /**
     * The tag values are sorted before writing, so the same set of tags always produces the same
     * list order.
     */
    private static CompoundTag writeLink(final SeatMarkerLink link, final BlueprintBlockRef targetRef) {
        CompoundTag tag = new CompoundTag();
        tag.put(TARGET_REF, BlueprintRefTags.write(targetRef));
        tag.putString(MOUNT_ID, link.mountId());
        tag.putString(GROUP, link.group());
        tag.putInt(PRIORITY, link.priority());
        ListTag tags = new ListTag();
        link.tags().stream()
                .map(ArcadeTag::value)
                .sorted()
                .forEach(value -> {
                    CompoundTag entry = new CompoundTag();
                    entry.putString("id", value);
                    tags.add(entry);
                });
        tag.put(TAGS, tags);
        return tag;
    }

    /**
     * This overload cannot resolve any body, so a view link that has any body id is dropped. Only
     * links with no bodies are saved.
     */
    static Optional<CompoundTag> saveViewLink(
            final SeatViewLink link,
            final Function<BlockPos, Optional<BlueprintBlockRef>> references
    ) {
        return saveViewLink(link, references, uuid -> Optional.empty());
    }

    static Optional<CompoundTag> saveViewLink(
            final SeatViewLink link,
            final Function<BlockPos, Optional<BlueprintBlockRef>> references,
            final Function<java.util.UUID, Optional<BlueprintSubLevelRef>> bodyReferences
    ) {
        // Null arguments give an empty result instead of throwing an exception.
        if (link == null || references == null || bodyReferences == null) {
            return Optional.empty();
        }
        Optional<BlueprintBlockRef> seatRef = references.apply(link.seatTargetPos());
        Optional<BlueprintBlockRef> providerRef = references.apply(link.providerTargetPos());
        Optional<BlueprintBlockRef> originRef = references.apply(link.originBasePos());
        // All three positions must resolve. A null Optional from the lookup is treated the same as
        // a missing reference.
        if (seatRef == null || providerRef == null || originRef == null
                || seatRef.isEmpty() || providerRef.isEmpty() || originRef.isEmpty()) {
            return Optional.empty();
        }
        Optional<Optional<BlueprintSubLevelRef>> seatBodyRef = saveBodyRef(link.seatBodyId(), bodyReferences);
        Optional<Optional<BlueprintSubLevelRef>> providerBodyRef = saveBodyRef(link.providerBodyId(), bodyReferences);
        Optional<Optional<BlueprintSubLevelRef>> originBodyRef = saveBodyRef(link.originBodyId(), bodyReferences);
        // A body that exists but has no reference drops the whole link. A link with no body at all
        // still gets through with an inner empty value.
        if (seatBodyRef.isEmpty() || providerBodyRef.isEmpty() || originBodyRef.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(writeViewLink(
                link,
                seatRef.get(),
                providerRef.get(),
                originRef.get(),
                seatBodyRef.get(),
                providerBodyRef.get(),
                originBodyRef.get()
        ));
    }

    private static CompoundTag writeViewLink(
            final SeatViewLink link,
            final BlueprintBlockRef seatRef,
            final BlueprintBlockRef providerRef,
            final BlueprintBlockRef originRef,
            final Optional<BlueprintSubLevelRef> seatBodyRef,
            final Optional<BlueprintSubLevelRef> providerBodyRef,
            final Optional<BlueprintSubLevelRef> originBodyRef
    ) {
        CompoundTag tag = new CompoundTag();
        tag.put(SEAT_TARGET_REF, BlueprintRefTags.write(seatRef));
        tag.put(PROVIDER_TARGET_REF, BlueprintRefTags.write(providerRef));
        tag.put(ORIGIN_BASE_REF, BlueprintRefTags.write(originRef));
        // When a body is absent, no key is written. On load, readSubLevelRef then finds nothing,
        // and the link comes back without that body.
        seatBodyRef.ifPresent(ref -> tag.put(SEAT_BODY_REF, writeSubLevelRef(ref)));
        providerBodyRef.ifPresent(ref -> tag.put(PROVIDER_BODY_REF, writeSubLevelRef(ref)));
        originBodyRef.ifPresent(ref -> tag.put(ORIGIN_BODY_REF, writeSubLevelRef(ref)));
        tag.putString(MOUNT_ID, link.mountId());
        tag.putDouble(ORIGIN_OFFSET_X, link.originOffsetX());
        tag.putDouble(ORIGIN_OFFSET_Y, link.originOffsetY());
        tag.putDouble(ORIGIN_OFFSET_Z, link.originOffsetZ());
        tag.putDouble(CAMERA_RADIUS, link.cameraRadius());
        // The facing is stored by its serialized name and turned back into a Direction by
        // direction().
        tag.putString(FALLBACK_DIRECTION, link.fallbackDirection().getSerializedName());
        return tag;
    }

    /**
     * Each tag id is trimmed and blank ids are skipped. The LinkedHashSet removes duplicates, for
     * example "a", " a" and "" become the single tag "a". Set.copyOf then gives an unmodifiable
     * set.
     */
    private static SeatMarkerLink readLink(final CompoundTag tag, final BlockPos targetPos) {
        LinkedHashSet<ArcadeTag> tags = new LinkedHashSet<>();
        ListTag tagList = tag.getList(TAGS, Tag.TAG_COMPOUND);
        for (Tag element : tagList) {
            if (!(element instanceof CompoundTag entry)) {
                continue;
            }
            String value = entry.getString("id").trim();
            if (!value.isEmpty()) {
                tags.add(ArcadeTag.of(value));
            }
        }
        // Missing keys read back as the CompoundTag defaults, which are an empty string and 0.
        return SeatMarkerLink.of(
                targetPos,
                tag.getString(MOUNT_ID),
                tag.getString(GROUP),
                tag.getInt(PRIORITY),
                Set.copyOf(tags)
        );
    }

    private static SeatViewLink readViewLink(
            final CompoundTag tag,
            final BlockPos seatPos,
            final BlockPos providerPos,
            final BlockPos originPos,
            final Optional<java.util.UUID> seatBodyId,
            final Optional<java.util.UUID> providerBodyId,
            final Optional<java.util.UUID> originBodyId
    ) {
        // The long argument is always set to 0 when loading and is never read from the tag. The
        // offsets and the camera radius default to 0.0 if they are missing.
        return new SeatViewLink(
                seatPos,
                tag.getString(MOUNT_ID),
                providerPos,
                originPos,
                tag.getDouble(ORIGIN_OFFSET_X),
                tag.getDouble(ORIGIN_OFFSET_Y),
                tag.getDouble(ORIGIN_OFFSET_Z),
                tag.getDouble(CAMERA_RADIUS),
                direction(tag.getString(FALLBACK_DIRECTION)),
                0L,
                seatBodyId,
                providerBodyId,
                originBodyId
        );
    }

    /**
     * This overload maps every body reference to null. Any view link that has a stored body is
     * dropped, and only links without bodies load.
     */
    static Optional<SeatViewLink> readMappedViewLink(
            final CompoundTag tag,
            final Function<BlueprintBlockRef, BlockPos> mapper
    ) {
        return readMappedViewLink(tag, mapper, ref -> null);
    }

    static Optional<SeatViewLink> readMappedViewLink(
            final CompoundTag tag,
            final Function<BlueprintBlockRef, BlockPos> mapper,
            final Function<BlueprintSubLevelRef, java.util.UUID> bodyMapper
    ) {
        // Null arguments give an empty result instead of throwing an exception.
        if (tag == null || mapper == null || bodyMapper == null) {
            return Optional.empty();
        }
        Optional<BlueprintBlockRef> seatRef = BlueprintRefTags.read(tag, SEAT_TARGET_REF);
        Optional<BlueprintBlockRef> providerRef = BlueprintRefTags.read(tag, PROVIDER_TARGET_REF);
        Optional<BlueprintBlockRef> originRef = BlueprintRefTags.read(tag, ORIGIN_BASE_REF);
        // If any of the three block references is missing or cannot be read, the link is dropped
        // before any mapping happens.
        if (seatRef.isEmpty() || providerRef.isEmpty() || originRef.isEmpty()) {
            return Optional.empty();
        }
        BlockPos seatPos = mapper.apply(seatRef.get());
        BlockPos providerPos = mapper.apply(providerRef.get());
        BlockPos originPos = mapper.apply(originRef.get());
        // A position that maps to null drops the link, so a partly placed link is never created.
        if (seatPos == null || providerPos == null || originPos == null) {
            return Optional.empty();
        }
        Optional<Optional<java.util.UUID>> seatBodyId = readMappedBodyId(tag, SEAT_BODY_REF, bodyMapper);
        Optional<Optional<java.util.UUID>> providerBodyId = readMappedBodyId(tag, PROVIDER_BODY_REF, bodyMapper);
        Optional<Optional<java.util.UUID>> originBodyId = readMappedBodyId(tag, ORIGIN_BODY_REF, bodyMapper);
        // Any stored body that cannot be mapped drops the whole link. Bodies that were not stored
        // simply stay empty.
        if (seatBodyId.isEmpty() || providerBodyId.isEmpty() || originBodyId.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(readViewLink(
                tag,
                seatPos,
                providerPos,
                originPos,
                seatBodyId.get(),
                providerBodyId.get(),
                originBodyId.get()
        ));
    }

    // Outer empty: the body could not be referenced; inner empty: the link has no body.
    private static Optional<Optional<BlueprintSubLevelRef>> saveBodyRef(
            final Optional<java.util.UUID> bodyId,
            final Function<java.util.UUID, Optional<BlueprintSubLevelRef>> bodyReferences
    ) {
        // A missing or null body id counts as "no body" and does not count as a failure.
        if (bodyId == null || bodyId.isEmpty()) {
            return Optional.of(Optional.empty());
        }
        Optional<BlueprintSubLevelRef> ref = bodyReferences.apply(bodyId.get());
        // The lookup may return null or an empty value. Either one means the body cannot be
        // referenced, and this makes the caller drop the link.
        if (ref == null || ref.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(ref);
    }

    /**
     * Writes the two fields that readSubLevelRef expects: an int sub-level id and a source UUID.
     */
    private static CompoundTag writeSubLevelRef(final BlueprintSubLevelRef ref) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(SUB_LEVEL_ID, ref.subLevelId());
        tag.putUUID(SOURCE_UUID, ref.sourceUuid());
        return tag;
    }

    private static Optional<BlueprintSubLevelRef> readSubLevelRef(final CompoundTag tag, final String key) {
        // A missing or non-compound entry is read as "no body stored".
        if (!tag.contains(key, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        CompoundTag ref = tag.getCompound(key);
        // An entry missing its int id or its UUID is treated as absent and not as a failure. So a
        // badly formed body entry still loads the link, just without that body.
        if (!ref.contains(SUB_LEVEL_ID, Tag.TAG_INT) || !ref.hasUUID(SOURCE_UUID)) {
            return Optional.empty();
        }
        return Optional.of(new BlueprintSubLevelRef(ref.getInt(SUB_LEVEL_ID), ref.getUUID(SOURCE_UUID)));
    }

    // Outer empty: the stored body could not be mapped; inner empty: no body was stored.
    private static Optional<Optional<java.util.UUID>> readMappedBodyId(
            final CompoundTag tag,
            final String key,
            final Function<BlueprintSubLevelRef, java.util.UUID> bodyMapper
    ) {
        Optional<BlueprintSubLevelRef> ref = readSubLevelRef(tag, key);
        if (ref.isEmpty()) {
            return Optional.of(Optional.empty());
        }
        // If the mapper returns null for a stored reference, the outer value is empty and
        // readMappedViewLink drops the link.
        java.util.UUID mapped = bodyMapper.apply(ref.get());
        return mapped == null ? Optional.empty() : Optional.of(Optional.of(mapped));
    }

    /**
     * The name is trimmed and compared with each Direction's serialized name, so " east " becomes
     * EAST. A null, empty or unknown name falls back to NORTH.
     */
    private static Direction direction(final String name) {
        if (name != null) {
            for (Direction direction : Direction.values()) {
                if (direction.getSerializedName().equals(name.trim())) {
                    return direction;
                }
            }
        }
        return Direction.NORTH;
    }

}
