/*
 * Function that builds an acoustic payload for an actor in a level, or returns empty when it
 * cannot.
 */
package com.brabefen.taov.arcade.acoustic.server;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

@FunctionalInterface
public interface AcousticDefinitionParser {
    Optional<JsonObject> parse(ServerLevel level, ActorState actor);
}
