// Stand-in for Shaolib's ProjectileHandle: a reference to one spawned projectile and its typed data.
package com.brabefen.shaolib.api.projectile;

import java.util.UUID;

public record ProjectileHandle<T>(UUID id, T data) {
}
