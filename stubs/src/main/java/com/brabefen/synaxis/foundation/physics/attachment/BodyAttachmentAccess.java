// Stand-in for Synaxis' BodyAttachmentAccess: attachment objects kept in a map per body, for the types bound to a backend; persistent types are saved through their serializer when marked dirty.
package com.brabefen.synaxis.foundation.physics.attachment;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;


public final class BodyAttachmentAccess {
    private final Set<BodyAttachmentType<?>> boundTypes = ConcurrentHashMap.newKeySet();
    private final Map<BodyAttachmentType<?>, PortableBodyAttachmentSerializer<?>> serializers = new ConcurrentHashMap<>();
    private final Map<BodyId, Map<BodyAttachmentType<?>, Object>> attachments = new HashMap<>();
    private final Map<BodyId, Map<BodyAttachmentType<?>, CompoundTag>> saved = new HashMap<>();

    public void bind(BodyAttachmentType<?> type) {
        boundTypes.add(type);
    }

    public <T> void bindPersistent(BodyAttachmentType<T> type, PortableBodyAttachmentSerializer<T> serializer) {
        serializers.put(type, serializer);
        bind(type);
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

    /** A persistent attachment's current value is saved (as its serializer writes it). */
    @SuppressWarnings("unchecked")
    public synchronized <T> void markDirty(BodyId bodyId, BodyAttachmentType<T> type) {
        PortableBodyAttachmentSerializer<T> serializer = (PortableBodyAttachmentSerializer<T>) serializers.get(type);
        Optional<T> value = get(bodyId, type);
        if (serializer != null && value.isPresent()) {
            saved.computeIfAbsent(bodyId, id -> new HashMap<>()).put(type, serializer.save(value.get(), RegistryAccess.EMPTY));
        }
    }

    /** Drops a body's attachments when it stops being live. */
    public synchronized void clear(BodyId bodyId) {
        attachments.remove(bodyId);
        saved.remove(bodyId);
    }
}
