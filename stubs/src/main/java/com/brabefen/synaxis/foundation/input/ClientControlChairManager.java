// Stand-in for Synaxis' ClientControlChairManager: the local player's chair state as the client sees it.
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.Nullable;

public final class ClientControlChairManager {
    private ClientControlChairManager() {
    }

    /** Read from the session the server holds (one process); no chair gives a null chairPos and ABSOLUTE. */
    public static Snapshot snapshot() {
        LocalPlayer player = Minecraft.getInstance().player;
        Optional<ControlChairSession> seated = player == null ? Optional.empty() : ControlChairInputManager.sessionOf(player.getUUID());
        return seated.map(session -> new Snapshot(session.chairPos(), session.acceptingInput(), session.viewMode()))
            .orElse(new Snapshot(null, false, ViewRotationMode.ABSOLUTE));
    }

    public record Snapshot(@Nullable WorldBlockPos chairPos, boolean acceptingInput, ViewRotationMode viewMode) {
    }
}
