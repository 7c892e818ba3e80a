/*
 * Drives one match state through its logic, one call at a time. Each command, fact or tick call
 * takes the same steps: swap a null context for tick zero, advance core state to that tick, open a
 * fresh transaction, let the logic run, then close the transaction and pack its events into a
 * MatchUpdate. A processing flag rejects any nested call made while another is running. Only
 * commands carry a command result, and only facts add to the processed-fact count.
 */
package com.brabefen.taov.arcade.runtime.match;

import com.brabefen.taov.arcade.runtime.command.MatchCommand;
import com.brabefen.taov.arcade.runtime.fact.MatchFact;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;

import java.util.Objects;

public final class MatchRuntime<M extends MatchModeState> {

    private final MatchState<M> state;
    private final MatchLogic<M> logic;
    /**
     * True for the span of one handle or tick call, and guards against the logic calling back into
     * this runtime.
     */
    private boolean processing;

    public MatchRuntime(MatchState<M> state, MatchLogic<M> logic) {
        this.state = Objects.requireNonNull(state, "state");
        this.logic = Objects.requireNonNull(logic, "logic");
    }

    public MatchState<M> state() {
        return state;
    }

    public MatchUpdate handleCommand(MatchContext context, MatchCommand command) {
        Objects.requireNonNull(command, "command");
        MatchContext normalizedContext = normalize(context);
        // Core state reaches the context tick before the logic sees the transaction.
        state.core().advanceToTick(normalizedContext.gameTick());
        MatchUpdate.Builder update = MatchUpdate.builder();
        enterRuntime();
        try {
            MatchTransaction<M> tx = transaction(normalizedContext);
            logic.handleCommand(tx, command);
            // The command result is the transaction's summary report, which exists even if the
            // logic reported nothing.
            update.commandResult(tx.summaryReport());
            update.addEvents(tx.close());
        } finally {
            exitRuntime();
        }
        return update.build();
    }

    public MatchUpdate handleFact(MatchContext context, MatchFact fact) {
        Objects.requireNonNull(fact, "fact");
        MatchUpdate.Builder update = MatchUpdate.builder();
        MatchContext normalizedContext = normalize(context);
        state.core().advanceToTick(normalizedContext.gameTick());
        enterRuntime();
        try {
            MatchTransaction<M> tx = transaction(normalizedContext);
            logic.handleFact(tx, fact);
            update.addEvents(tx.close());
            // Counted only after the logic and close return without throwing, so one successful
            // call yields a count of one.
            update.addProcessedFact();
        } finally {
            exitRuntime();
        }
        return update.build();
    }

    public MatchUpdate tick(MatchContext context) {
        MatchContext normalizedContext = normalize(context);
        state.core().advanceToTick(normalizedContext.gameTick());
        MatchUpdate.Builder update = MatchUpdate.builder();
        enterRuntime();
        try {
            MatchTransaction<M> tx = transaction(normalizedContext);
            logic.tick(tx);
            update.addEvents(tx.close());
        } finally {
            exitRuntime();
        }
        return update.build();
    }

    private MatchTransaction<M> transaction(MatchContext context) {
        return new MatchTransaction<>(state, context);
    }

    private MatchContext normalize(MatchContext context) {
        // A null context means tick zero.
        return context == null ? new MatchContext(0L) : context;
    }

    private void enterRuntime() {
        // A nested call throws here without touching the flag, so the outer call still clears it
        // in its finally block.
        if (processing) {
            throw new IllegalStateException("MatchRuntime is not reentrant");
        }
        processing = true;
    }

    private void exitRuntime() {
        processing = false;
    }

}
