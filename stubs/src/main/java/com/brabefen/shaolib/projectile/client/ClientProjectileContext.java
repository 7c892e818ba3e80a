// Stand-in for Shaolib's ClientProjectileContext: the client level a projectile visual runs in.
package com.brabefen.shaolib.projectile.client;

import net.minecraft.client.multiplayer.ClientLevel;

public record ClientProjectileContext(ClientLevel level) {
}
