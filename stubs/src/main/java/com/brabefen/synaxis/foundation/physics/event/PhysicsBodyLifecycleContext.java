// Stand-in for Synaxis' PhysicsBodyLifecycleContext: a body became live or stopped being live.
package com.brabefen.synaxis.foundation.physics.event;

import com.brabefen.synaxis.foundation.physics.BodyId;

import net.minecraft.server.level.ServerLevel;

public record PhysicsBodyLifecycleContext(ServerLevel level, BodyId bodyId, PhysicsBodyLifecycleReason reason) {
}
