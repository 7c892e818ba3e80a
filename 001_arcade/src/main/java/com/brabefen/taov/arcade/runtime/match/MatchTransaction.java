/*
 * Gives logic a per-call view of one match state. Logic reads the state parts through it and
 * queues domain events and action reports. Once the runtime closes it, the events come back as an
 * immutable list in emit order, and any later emit, report or primary report throws. The queued
 * reports feed summaryReport, which chooses the single command result.
 */
package com.brabefen.taov.arcade.runtime.match;

import com.brabefen.taov.arcade.runtime.event.DomainEvent;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.match.state.ActorStates;
import com.brabefen.taov.arcade.runtime.match.state.ArenaState;
import com.brabefen.taov.arcade.runtime.match.state.CoreMatchState;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerStates;
import com.brabefen.taov.arcade.runtime.match.state.TeamStates;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MatchTransaction<M extends MatchModeState> {

    private final MatchState<M> state;
    private final MatchContext context;
    /**
     * Events in emit order, handed out only by close.
     */
    private final ArrayList<DomainEvent> events = new ArrayList<>();
    private final ArrayList<ActionReport> reports = new ArrayList<>();
    /**
     * When set, it wins over every other report in summaryReport.
     */
    private ActionReport primaryReport;
    /**
     * Set by close, and checked by emit, report, primaryReport and close itself.
     */
    private boolean closed;

    /**
     * Package-private, so the runtime builds a fresh one per call.
     */
    MatchTransaction(MatchState<M> state, MatchContext context) {
        this.state = Objects.requireNonNull(state, "state");
        this.context = Objects.requireNonNull(context, "context");
    }

    public MatchState<M> state() {
        return state;
    }

    public CoreMatchState core() {
        return state.core();
    }

    public ArenaState arena() {
        return state.arena();
    }

    public TeamStates teams() {
        return state.teams();
    }

    public PlayerStates players() {
        return state.players();
    }

    public ActorStates actors() {
        return state.actors();
    }

    public M mode() {
        return state.mode();
    }

    public MatchContext context() {
        return context;
    }

    public void emit(DomainEvent event) {
        ensureOpen();
        events.add(Objects.requireNonNull(event, "event"));
    }

    public void report(ActionReport report) {
        ensureOpen();
        reports.add(Objects.requireNonNull(report, "report"));
    }

    public void primaryReport(ActionReport report) {
        ensureOpen();
        // A later call replaces the primary report, but the earlier one stays in the report list.
        primaryReport = Objects.requireNonNull(report, "report");
        reports.add(primaryReport);
    }

    public List<ActionReport> reports() {
        // Returns a snapshot, so reports added later do not show up in it.
        return List.copyOf(reports);
    }

    /**
     * Priority: the primary report; else the first failed or rejected report; else the last report
     * that is not ignored; else the last report; else an ignored "no result". Example: applied A,
     * rejected B, applied C gives B; applied A, ignored B gives A.
     */
    ActionReport summaryReport() {
        if (primaryReport != null) {
            return primaryReport;
        }
        for (ActionReport report : reports) {
            if (report.isFailed() || report.isRejected()) {
                return report;
            }
        }
        for (int i = reports.size() - 1; i >= 0; i--) {
            ActionReport report = reports.get(i);
            if (!report.isIgnored()) {
                return report;
            }
        }
        // Reached only when there are no reports or all are ignored; in the latter case the last
        // one is returned.
        return reports.isEmpty() ? ActionReport.ignored("no result") : reports.get(reports.size() - 1);
    }

    /**
     * A second close throws; the returned copy is immutable and later changes cannot reach it.
     */
    List<DomainEvent> close() {
        ensureOpen();
        closed = true;
        return List.copyOf(events);
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("match transaction is closed");
        }
    }

}
