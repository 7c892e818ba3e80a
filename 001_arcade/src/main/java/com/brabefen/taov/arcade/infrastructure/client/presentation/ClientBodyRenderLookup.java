/*
 * Looks up a render view by body id and partial tick. NONE returns empty for every body and is the
 * default.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import java.util.Optional;
import java.util.UUID;

@FunctionalInterface
public interface ClientBodyRenderLookup {
    ClientBodyRenderLookup NONE = (bodyId, partialTick) -> Optional.empty();

    Optional<ClientBodyRenderView> view(UUID bodyId, float partialTick);
}
