/*
 * Holds the outcome of one runtime call: the emitted events, how many facts were processed, and
 * the command result when the call was a command. The constructor turns null events into an empty
 * list, copies the list so it cannot change, rejects null elements and floors the count at zero.
 * The package-only Builder collects these parts for the runtime.
 */
package com.brabefen.taov.arcade.runtime.match;

import com.brabefen.taov.arcade.runtime.event.DomainEvent;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record MatchUpdate(
        List<DomainEvent> events,
        int processedFactCount,
        ActionReport commandResult
) {

    public MatchUpdate {
        events = events == null ? List.of() : List.copyOf(events);
        events.forEach(event -> Objects.requireNonNull(event, "event"));
        processedFactCount = Math.max(0, processedFactCount);
    }

    public static MatchUpdate empty() {
        // The command result is null for updates that did not come from a command.
        return new MatchUpdate(List.of(), 0, null);
    }

    static Builder builder() {
        return new Builder();
    }

    static final class Builder {
        private final ArrayList<DomainEvent> events = new ArrayList<>();
        private int processedFactCount;
        private ActionReport commandResult;

        void addEvents(List<DomainEvent> events) {
            if (events == null) {
                return;
            }
            // A null list is skipped; a null element throws, and elements before it stay added.
            events.forEach(event -> this.events.add(Objects.requireNonNull(event, "event")));
        }

        void addProcessedFact() {
            processedFactCount++;
        }

        void commandResult(ActionReport commandResult) {
            // The runtime sets this once per command; a second call would overwrite it.
            this.commandResult = Objects.requireNonNull(commandResult, "commandResult");
        }

        MatchUpdate build() {
            return new MatchUpdate(events, processedFactCount, commandResult);
        }
    }

}
