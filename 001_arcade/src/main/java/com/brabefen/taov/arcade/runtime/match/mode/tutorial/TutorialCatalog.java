/*
 * Holds the compiled tutorial definitions and the diagnostics from the most recent load, and
 * replace swaps them together. Readers use the volatile fields without locking, so find,
 * definitions and diagnostics each see a whole immutable snapshot. The two fields are written one
 * after the other, so a reader calling both getters during a replace may pair a new map with old
 * diagnostics.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** 已编译教程目录与最近一次 reload 诊断。 */
public final class TutorialCatalog {

    private volatile Map<TutorialId, TutorialDefinition> definitions = Map.of();
    private volatile List<TutorialDiagnostic> diagnostics = List.of();

    public Optional<TutorialDefinition> find(TutorialId tutorialId) {
        return Optional.ofNullable(definitions.get(Objects.requireNonNull(tutorialId, "tutorialId")));
    }

    public Map<TutorialId, TutorialDefinition> definitions() {
        return definitions;
    }

    public List<TutorialDiagnostic> diagnostics() {
        return diagnostics;
    }

    public synchronized void replace(Map<TutorialId, TutorialDefinition> definitions, List<TutorialDiagnostic> diagnostics) {
        this.definitions = definitions == null ? Map.of() : Map.copyOf(definitions);
        this.diagnostics = diagnostics == null ? List.of() : List.copyOf(diagnostics);
    }

    public record TutorialDiagnostic(String source, String message) {
        public TutorialDiagnostic {
            // A null or blank source becomes "<unknown>" and a blank message gets a default, so
            // toString always has text on both sides of the colon.
            source = source == null || source.isBlank() ? "<unknown>" : source;
            message = message == null || message.isBlank() ? "unknown tutorial definition error" : message;
        }

        @Override
        public String toString() {
            return source + ": " + message;
        }
    }
}
