/*
 * Reports the outcome of a mount-by-tag attempt. It wraps a PortResult, plus the body and mount
 * chosen when the attempt succeeds.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.identity.MountId;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record MountByTagResult(
        PortResult result,
        Optional<UUID> bodyId,
        Optional<MountId> mountId
) {
    /**
     * A null Optional becomes empty. Only the result itself is required.
     */
    public MountByTagResult {
        result = Objects.requireNonNull(result, "result");
        bodyId = bodyId == null ? Optional.empty() : bodyId;
        mountId = mountId == null ? Optional.empty() : mountId;
    }

    public static MountByTagResult success(UUID bodyId, MountId mountId) {
        return success(bodyId, mountId, "");
    }

    /**
     * A successful result must name both a body and a mount, or NullPointerException is thrown. A
     * null message becomes an empty string through PortResult.
     */
    public static MountByTagResult success(UUID bodyId, MountId mountId, String message) {
        return new MountByTagResult(
                PortResult.success(message),
                Optional.of(Objects.requireNonNull(bodyId, "bodyId")),
                Optional.of(Objects.requireNonNull(mountId, "mountId"))
        );
    }

    /**
     * PortResult.failure requires a non-null message. Both ids are empty.
     */
    public static MountByTagResult failure(String message) {
        return new MountByTagResult(PortResult.failure(message), Optional.empty(), Optional.empty());
    }

    /**
     * Delegates to the wrapped result, so the result is the only source of success and message.
     */
    public boolean successful() {
        return result.successful();
    }

    public String message() {
        return result.message();
    }
}
