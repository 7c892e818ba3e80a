/*
 * Pairs a command type with the code that runs its decoded payload.
 */
package com.brabefen.taov.arcade.runtime.session.command;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeResult;

public interface ClientCommandHandler<T> {
    ClientCommandType<T> type();

    ArcadeResult handle(ClientCommandContext context, T payload);
}
