/*
 * An immutable record that links a seat marker to a target block by mount id, group, priority and
 * tags. The canonical constructor throws on a blank mount id or group and normalizes the other
 * fields, while the of factories first replace blank values with defaults, so only they accept
 * blank input. A named-field Codec and hand-written stream codecs for one link or for a
 * length-prefixed list serialize links, and every decode rebuilds through the constructor.
 */
package com.brabefen.taov.arcade.content.mount;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record SeatMarkerLink(
        BlockPos targetPos,
        String mountId,
        String group,
        int priority,
        Set<ArcadeTag> tags
) {
    private static final Codec<ArcadeTag> TAG_CODEC = Codec.STRING
            .xmap(ArcadeTag::of, ArcadeTag::value);

    /**
     * Tags go out as a list of strings and come back through Set.copyOf, which collapses duplicate
     * entries; a blank mount_id or group makes the constructor throw while decoding.
     */
    public static final Codec<SeatMarkerLink> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    BlockPos.CODEC.fieldOf("target_pos").forGetter(SeatMarkerLink::targetPos),
                    Codec.STRING.fieldOf("mount_id").forGetter(SeatMarkerLink::mountId),
                    Codec.STRING.fieldOf("group").forGetter(SeatMarkerLink::group),
                    Codec.INT.fieldOf("priority").forGetter(SeatMarkerLink::priority),
                    TAG_CODEC.listOf()
                            .xmap(Set::copyOf, ArrayList::new)
                            .fieldOf("tags")
                            .forGetter(SeatMarkerLink::tags)
            ).apply(instance, SeatMarkerLink::new)
    );

    /**
     * The forward reference to STREAM_CODEC works because it is only read inside decode and
     * encode, which run after the class has finished initializing.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<SeatMarkerLink>> LIST_STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public List<SeatMarkerLink> decode(RegistryFriendlyByteBuf buffer) {
                    int size = buffer.readVarInt();
                    List<SeatMarkerLink> links = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        links.add(STREAM_CODEC.decode(buffer));
                    }
                    return List.copyOf(links);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, List<SeatMarkerLink> value) {
                    buffer.writeVarInt(value.size());
                    value.forEach(link -> STREAM_CODEC.encode(buffer, link));
                }
            };

    public static final StreamCodec<RegistryFriendlyByteBuf, SeatMarkerLink> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SeatMarkerLink decode(RegistryFriendlyByteBuf buffer) {
                    BlockPos targetPos = buffer.readBlockPos().immutable();
                    String mountId = buffer.readUtf();
                    String group = buffer.readUtf();
                    int priority = buffer.readVarInt();
                    int tagCount = buffer.readVarInt();
                    LinkedHashSet<ArcadeTag> tags = new LinkedHashSet<>();
                    for (int i = 0; i < tagCount; i++) {
                        // Each tag string is trimmed and empty ones are skipped; the LinkedHashSet
                        // drops repeats, so a packet that lists "mount:gunner" twice yields one
                        // tag.
                        String tag = buffer.readUtf().trim();
                        if (!tag.isEmpty()) {
                            tags.add(ArcadeTag.of(tag));
                        }
                    }
                    // The constructor still validates, so a blank mount id or group in the packet
                    // makes decoding throw IllegalArgumentException.
                    return new SeatMarkerLink(
                            targetPos,
                            mountId,
                            group,
                            priority,
                            tags
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, SeatMarkerLink value) {
                    buffer.writeBlockPos(value.targetPos());
                    buffer.writeUtf(value.mountId());
                    buffer.writeUtf(value.group());
                    buffer.writeVarInt(value.priority());
                    buffer.writeVarInt(value.tags().size());
                    // Tag values are sorted before writing so that equal sets encode to the same
                    // bytes whatever their iteration order.
                    value.tags().stream()
                            .map(ArcadeTag::value)
                            .sorted()
                            .forEach(buffer::writeUtf);
                }
            };

    public SeatMarkerLink {
        // A null target becomes BlockPos.ZERO, and a mutable position is copied so that the caller
        // cannot later move the link.
        targetPos = targetPos == null ? BlockPos.ZERO : targetPos.immutable();
        // Both values are trimmed and must not be blank, otherwise IllegalArgumentException is
        // thrown; the of factories supply defaults instead.
        group = requireValue(group, "group");
        mountId = requireValue(mountId, "mountId");
        // Negative priorities are raised to zero, e.g. -3 becomes 0.
        priority = Math.max(0, priority);
        // Tags are copied into an unmodifiable set with null entries dropped.
        tags = sanitizeTags(tags);
    }

    public static SeatMarkerLink of(
            BlockPos targetPos,
            String mountId,
            String group,
            int priority
    ) {
        return of(targetPos, mountId, group, priority, Set.of());
    }

    /**
     * A blank group becomes "default", and a blank mount id is generated from the resolved group
     * and target, so the group is settled first. For example, group null and target (1, 64, -2)
     * give mount id "default@1,64,-2".
     */
    public static SeatMarkerLink of(
            BlockPos targetPos,
            String mountId,
            String group,
            int priority,
            Set<ArcadeTag> tags
    ) {
        // The null default is applied here as well because the generated mount id reads the
        // position before the constructor runs.
        BlockPos safeTargetPos = targetPos == null ? BlockPos.ZERO : targetPos.immutable();
        String safeGroup = defaultGroup(group);
        String safeMountId = isBlank(mountId)
                ? generatedMountId(safeGroup, safeTargetPos)
                : mountId;
        return new SeatMarkerLink(
                safeTargetPos,
                safeMountId,
                safeGroup,
                priority,
                tags
        );
    }

    /**
     * Returns a copy with new tags, which get the same null filtering.
     */
    public SeatMarkerLink withTags(Set<ArcadeTag> tags) {
        return new SeatMarkerLink(targetPos, mountId, group, priority, tags);
    }

    private static String generatedMountId(String group, BlockPos targetPos) {
        return "%s@%d,%d,%d".formatted(group, targetPos.getX(), targetPos.getY(), targetPos.getZ());
    }

    private static String defaultGroup(String value) {
        return isBlank(value) ? "default" : value.trim();
    }

    private static String requireValue(String value, String name) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(name + " cannot be blank");
        }
        return value.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Set<ArcadeTag> sanitizeTags(Set<ArcadeTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<ArcadeTag> sanitized = new LinkedHashSet<>();
        tags.stream()
                .filter(Objects::nonNull)
                .forEach(sanitized::add);
        return Set.copyOf(sanitized);
    }
}
