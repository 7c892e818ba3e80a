// Stand-in for Synaxis' ClientCameraManager: the view mode of the camera the client currently looks through, if any.
package com.brabefen.synaxis.foundation.camera.client;

import com.brabefen.synaxis.foundation.camera.ViewRotationMode;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public final class ClientCameraManager {
    private static @Nullable ViewRotationMode activeViewMode;

    private ClientCameraManager() {
    }

    public static Optional<ViewRotationMode> activeViewMode() {
        return Optional.ofNullable(activeViewMode);
    }
}
