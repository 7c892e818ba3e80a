/*
 * Refreshes the mount snapshot of every loaded body in the match. For each one it asks the
 * injected provider for a snapshot, keyed by the match level and body id, and hands the result to
 * the actor tracking ability.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.ability.ActorTrackingAbility;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.port.MountSnapshotProvider;
import com.brabefen.taov.arcade.runtime.match.port.MountSnapshotRequest;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.match.state.MountSnapshot;

import java.util.Objects;

public final class MountSnapshotProcessor<M extends SharedBattleModeState> {
    private final ActorTrackingAbility<M> actors;
    private final MountSnapshotProvider snapshots;

    public MountSnapshotProcessor(ActorTrackingAbility<M> actors, MountSnapshotProvider snapshots) {
        this.actors = Objects.requireNonNull(actors, "actors");
        this.snapshots = Objects.requireNonNull(snapshots, "snapshots");
    }

    public ActionReport refreshLoadedBodySnapshots(MatchTransaction<M> transaction) {
        // Only the report from the last refreshed body is returned and earlier reports are
        // dropped. "no loaded bodies" remains the result when no body is loaded.
        ActionReport last = ActionReport.ignored("no loaded bodies");
        for (ActorState actor : transaction.actors().actors()) {
            for (BodyState body : actor.bodies()) {
                // Bodies in any lifecycle other than LOADED, deleted ones included, are skipped
                // and keep their previous snapshot.
                if (body.lifecycle() != BodyLifecycle.LOADED) {
                    continue;
                }
                MountSnapshot snapshot = snapshots.snapshot(new MountSnapshotRequest(transaction.core().levelId(), body.bodyId()));
                // A null snapshot from the provider is replaced with MountSnapshot.empty(), so the
                // tracking ability always receives a value.
                last = actors.refreshMountSnapshot(transaction, body.bodyId(), snapshot == null ? MountSnapshot.empty() : snapshot);
            }
        }
        return last;
    }
}
