/*
 * Contract for producing a world-space cannon view for a seat-view binding at a given partial
 * tick; it returns a non-null Optional that is empty when no view can be computed.
 */
package com.brabefen.taov.arcade.infrastructure.client.optics;

import com.brabefen.taov.arcade.infrastructure.network.ClientboundSeatViewBindingHeartbeatPayload;

import java.util.Optional;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.NotNull;

public interface CannonViewProvider {
    @NotNull
    Optional<CannonViewSample> sample(Minecraft minecraft, ClientboundSeatViewBindingHeartbeatPayload binding, float partialTick);
}
