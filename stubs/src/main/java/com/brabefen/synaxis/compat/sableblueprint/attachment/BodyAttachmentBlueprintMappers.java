// Stand-in for Synaxis' BodyAttachmentBlueprintMappers: the blueprint mapper of each attachment type.
package com.brabefen.synaxis.compat.sableblueprint.attachment;

import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class BodyAttachmentBlueprintMappers {
    private static final Map<BodyAttachmentType<?>, BodyAttachmentBlueprintMapper<?>> MAPPERS = new ConcurrentHashMap<>();

    private BodyAttachmentBlueprintMappers() {
    }

    public static <T> void register(BodyAttachmentType<T> type, BodyAttachmentBlueprintMapper<T> mapper) {
        MAPPERS.put(type, mapper);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<BodyAttachmentBlueprintMapper<T>> mapper(BodyAttachmentType<T> type) {
        return Optional.ofNullable((BodyAttachmentBlueprintMapper<T>) MAPPERS.get(type));
    }
}
