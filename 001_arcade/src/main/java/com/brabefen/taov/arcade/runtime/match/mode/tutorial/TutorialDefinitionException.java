/*
 * IllegalArgumentException subtype that keeps the JSON path separately and prefixes it to the
 * message; a null or blank path becomes "$".
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

public final class TutorialDefinitionException extends IllegalArgumentException {
    private final String path;

    public TutorialDefinitionException(String path, String message) {
        super((path == null || path.isBlank() ? "$" : path) + ": " + message);
        this.path = path == null || path.isBlank() ? "$" : path;
    }

    public String path() { return path; }
}
