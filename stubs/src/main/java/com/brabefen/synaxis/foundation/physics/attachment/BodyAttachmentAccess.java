// Stand-in for Synaxis' BodyAttachmentAccess: attachment objects kept in a map per body, for the types bound to a backend.
package com.brabefen.synaxis.foundation.physics.attachment;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BodyAttachmentAccess {
    private final Set<BodyAttachmentType<?>> boundTypes = ConcurrentHashMap.newKeySet();
    private final Map<BodyId, Map<BodyAttachmentType<?>, Object>> attachments = new HashMap<>();

    public void bind(BodyAttachmentType<?> type) {
        boundTypes.add(type);
    }

    public boolean supports(BodyAttachmentType<?> type) {
        return boundTypes.contains(type);
    }

    public synchronized <T> Optional<T> get(BodyId bodyId, BodyAttachmentType<T> type) {
        Map<BodyAttachmentType<?>, Object> values = attachments.get(bodyId);
        return values == null ? Optional.empty() : Optional.ofNullable(type.valueType().cast(values.get(type)));
    }

    /** Creates the attachment on first use; empty for an unbound type or a body that is not live. */
    public <T> Optional<T> getOrCreate(BodyId bodyId, BodyAttachmentType<T> type) {
        if (!supports(type) || SynaxisPhysics.body(bodyId).isEmpty()) {
            return Optional.empty();
        }
        synchronized (this) {
            Object value = attachments.computeIfAbsent(bodyId, id -> new HashMap<>())
                .computeIfAbsent(type, ignored -> type.factory().get());
            return Optional.of(type.valueType().cast(value));
        }
    }

    /** Drops a body's attachments when it stops being live. */
    public synchronized void clear(BodyId bodyId) {
        attachments.remove(bodyId);
    }
}
