// Stand-in for Shaolib's ProjectileTransients: per-projectile tags that live only while the projectile does (never synced or saved).
package com.brabefen.shaolib.api.projectile.transientdata;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public final class ProjectileTransients {
    private static final Map<Long, CompoundTag> TAGS = new HashMap<>();

    private ProjectileTransients() {
    }

    public static synchronized Store store(long projectileId) {
        return new Store(TAGS.computeIfAbsent(projectileId, id -> new CompoundTag()));
    }

    /** A copy of the projectile's tag; empty when it has none. */
    public static synchronized CompoundTag tagCopy(long projectileId) {
        CompoundTag tag = TAGS.get(projectileId);
        return tag == null ? new CompoundTag() : tag.copy();
    }

    public static synchronized void clear(long projectileId) {
        TAGS.remove(projectileId);
    }

    /** The live tag of one projectile; writes go straight into it. */
    public record Store(CompoundTag tag) {
    }
}
