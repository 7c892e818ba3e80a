// Stand-in for brigadier's CommandSyntaxException: a parse or command failure with the input and cursor it happened at.
package com.mojang.brigadier.exceptions;

import org.jetbrains.annotations.Nullable;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final @Nullable String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, @Nullable String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message with the input up to the cursor, e.g. "Unknown command at position 9: foo bar<--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int from = Math.max(0, cursor - 10);
        return rawMessage + " at position " + cursor + ": " + (from > 0 ? "..." : "")
                + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }

    public int getCursor() {
        return cursor;
    }
}
