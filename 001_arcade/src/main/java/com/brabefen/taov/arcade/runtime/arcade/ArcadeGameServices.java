/*
 * Collects the ports a match runtime uses to act on the game world and to query it, along with one
 * setting and two callbacks. An implementation must supply the abstract accessors: spawning,
 * teleporting, spawn points, mounting, loadouts, body cleanup, killing players, mount snapshots,
 * arena placement and arena recovery. Every other accessor falls back to a NONE, NOOP or DIRECT
 * constant of its own type. observeFact and onMatchClosed are hooks with empty default bodies, so
 * an implementation that does not override them ignores facts and match closings.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.port.ActorExploder;
import com.brabefen.taov.arcade.runtime.match.port.ActorSpawner;
import com.brabefen.taov.arcade.runtime.match.port.BodyCleaner;
import com.brabefen.taov.arcade.runtime.match.port.BodyConnectivityLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyMassLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyOccupantLookup;
import com.brabefen.taov.arcade.runtime.match.port.BodyOutlineRevealPort;
import com.brabefen.taov.arcade.runtime.match.port.BodyPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.DynamicDeployAreaProvider;
import com.brabefen.taov.arcade.runtime.match.port.KillPlayerPort;
import com.brabefen.taov.arcade.runtime.match.port.LoadoutApplier;
import com.brabefen.taov.arcade.runtime.match.port.MapNotificationPort;
import com.brabefen.taov.arcade.runtime.match.port.MountSnapshotProvider;
import com.brabefen.taov.arcade.runtime.match.port.Mounter;
import com.brabefen.taov.arcade.runtime.match.port.PlayerPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.PlayerPrivilegeLookup;
import com.brabefen.taov.arcade.runtime.match.port.PlayerSightLookup;
import com.brabefen.taov.arcade.runtime.match.port.SpawnPointSetter;
import com.brabefen.taov.arcade.runtime.match.port.Teleporter;
import com.brabefen.taov.arcade.runtime.match.port.WorldFluidLookup;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventSink;

public interface ArcadeGameServices {
    ActorSpawner actorSpawner();

    Teleporter teleporter();

    SpawnPointSetter spawnPointSetter();

    Mounter mounter();

    LoadoutApplier loadoutApplier();

    BodyCleaner bodyCleaner();

    /**
     * Optional ports like this one return a constant from the port's own type, so an
     * implementation only overrides those it actually backs.
     */
    default ActorExploder actorExploder() {
        return ActorExploder.NONE;
    }

    /**
     * Empty by default, so a fact passed here is dropped unless an implementation overrides this.
     */
    default void observeFact(MatchFact fact) {
    }

    /**
     * Takes the match that has been closed; the default body does nothing.
     */
    default void onMatchClosed(MatchRuntime<?> closedMatch) {
    }

    KillPlayerPort killPlayer();

    MountSnapshotProvider mountSnapshotProvider();

    default DynamicDeployAreaProvider dynamicDeployAreas() {
        return DynamicDeployAreaProvider.NONE;
    }

    default BodyOccupantLookup bodyOccupants() {
        return BodyOccupantLookup.NONE;
    }

    default BodyMassLookup bodyMass() {
        return BodyMassLookup.NONE;
    }

    default BodyConnectivityLookup bodyConnectivity() {
        return BodyConnectivityLookup.NONE;
    }

    default BodyPoseLookup bodyPoses() {
        return BodyPoseLookup.NONE;
    }

    default PlayerPoseLookup playerPoses() {
        return PlayerPoseLookup.NONE;
    }

    default PlayerSightLookup playerSight() {
        return PlayerSightLookup.NONE;
    }

    /**
     * Value is a half angle in degrees, so the default of 30.0 spans 60 degrees in total, 30 on
     * each side of the centre direction.
     */
    default double actorRelationRevealHalfAngleDegrees() {
        return 30.0;
    }

    default PlayerPrivilegeLookup playerPrivileges() {
        return PlayerPrivilegeLookup.NONE;
    }

    default WorldFluidLookup worldFluids() {
        return WorldFluidLookup.NONE;
    }

    default MapNotificationPort mapNotifications() {
        return MapNotificationPort.NONE;
    }

    default BodyOutlineRevealPort bodyOutlines() {
        return BodyOutlineRevealPort.NONE;
    }

    default ClientUiEventSink uiEvents() {
        return ClientUiEventSink.NOOP;
    }

    ArenaPlacementService arenaPlacement();

    /**
     * Unlike the other optional ports, this default is the DIRECT constant rather than NONE.
     */
    default DeployPlacementService deployPlacement() {
        return DeployPlacementService.DIRECT;
    }

    ArenaRecoverService arenaRecover();

    default ArenaDirtyChunkTracker dirtyChunks() {
        return ArenaDirtyChunkTracker.NONE;
    }

}
