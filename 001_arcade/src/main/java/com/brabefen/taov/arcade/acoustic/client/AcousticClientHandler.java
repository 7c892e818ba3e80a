/*
 * Callback contract for client-side acoustic sampling, usable as a lambda, that turns the client,
 * an actor's definition and a profile into source samples.
 */
package com.brabefen.taov.arcade.acoustic.client;

import com.brabefen.taov.arcade.acoustic.definition.ActorAcousticDefinition;

import java.util.List;

import net.minecraft.client.Minecraft;

@FunctionalInterface
public interface AcousticClientHandler {

    List<AcousticSourceSample> sample(
            Minecraft minecraft,
            ActorAcousticDefinition definition,
            AcousticProfile profile
    );

}
