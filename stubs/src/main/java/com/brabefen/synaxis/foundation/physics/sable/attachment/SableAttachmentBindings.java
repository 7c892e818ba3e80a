// Stand-in for Synaxis' SableAttachmentBindings: binds attachment types to bodies backed by Sable sub-levels.
package com.brabefen.synaxis.foundation.physics.sable.attachment;

import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;
import com.brabefen.synaxis.foundation.physics.attachment.PortableBodyAttachmentSerializer;

public final class SableAttachmentBindings {
    private SableAttachmentBindings() {
    }

    /** Transient types are held in memory only and dropped with their body. */
    public static void transientType(BodyAttachmentType<?> type) {
        SynaxisPhysics.attachments().bind(type);
    }

    /** Persistent types are saved through the serializer. */
    public static <T> void persistentType(BodyAttachmentType<T> type, PortableBodyAttachmentSerializer<T> serializer) {
        SynaxisPhysics.attachments().bindPersistent(type, serializer);
    }
}
