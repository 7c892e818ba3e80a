/*
 * Kind and text of a tutorial notice; a null kind becomes ERROR and a null message becomes empty.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

public record TutorialNotice(Kind kind, String message) {
    public enum Kind {
        COMPLETED,
        BLOCKED,
        ERROR
    }

    public TutorialNotice {
        kind = kind == null ? Kind.ERROR : kind;
        message = message == null ? "" : message;
    }
}
