/*
 * Command to close the match; it carries no data.
 */
package com.brabefen.taov.arcade.runtime.command;

public record CloseMatchCommand() implements MatchCommand {}
