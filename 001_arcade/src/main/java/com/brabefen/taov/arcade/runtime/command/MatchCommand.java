/*
 * Method-free marker type implemented by each command record alongside it.
 */
package com.brabefen.taov.arcade.runtime.command;

public interface MatchCommand {
}
